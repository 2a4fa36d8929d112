/*
 * Fetches paged lists of the users who follow a given user, or whom that user follows, from the
 * remote API. Both public getters build the same shape of URL: the base root from baseRequest, an
 * action resource, the nick, appendMsgpack, and a fixed page size of 25 with the caller's page
 * index. They then hand the builder to parseUsers. Because useMsgPack returns true, parseUsers
 * reads a signed MessagePack array and decodes each element through Gson into UserInfo.
 */
package net.renlabex.mobile.v1.api;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.MessageBuilder;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public class FollowApi {

	private static final String tag = FollowApi.class.getSimpleName();

	/**
	 * Returns a constant true, so parseUsers takes the MessagePack branch and fetchUsersJson is
	 * reached only if this changes.
	 */
	public static boolean useMsgPack() {
		return true;
	}

	/**
	 * Each call returns a new builder holding only the service root, so requests never share
	 * appended path or query text.
	 */
	public static MessageBuilder baseRequest() {
		MessageBuilder msg = new MessageBuilder();
		msg.appendString("http://api.community.example:80/");
		return msg;
	}

	/**
	 * Returns the users who follows the specified user
	 *
	 * @param nick
	 * @param pageIdx
	 */
	public static List<UserInfo> getFollowers(String nick, int pageIdx) throws DataException, IOException, HttpException {
		MessageBuilder msg;
		msg = baseRequest();
		msg.appendResourceString(R.string.followersusers_action);
		msg.appendString(nick).appendMsgpack();
		// The page size is fixed at 25; pageIdx is appended as its decimal string, so page 3 adds
		// "?count=25&page=3".
		msg.appendString("?count=25").appendString("&page=").appendString(Integer.toString(pageIdx));
		return parseUsers(msg, new ArrayList<UserInfo>());
	}

	/**
	 * IOException and HttpException from getSignedValue are thrown before the try, so they reach
	 * the caller. Failures while converting the response are logged instead, and the list filled
	 * so far is returned, which may be partial or empty.
	 */
	private static List<UserInfo> parseUsers(MessageBuilder msg, List<UserInfo> userList) throws IOException, HttpException {
		if (useMsgPack()) {
			Value response = HttpApi.getSignedValue(msg.toString());
			try {
				ArrayValue respAsArray = response.asArrayValue();
				for (Value val : respAsArray) {
					// Each MessagePack element is turned into its string form, and Gson parses
					// that text into a UserInfo.
					String objStringVal = val.toString();
					userList.add(GsonProvider.getGson().fromJson(objStringVal, UserInfo.class));
				}
			} catch (JsonParseException e) {
				RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
			} catch (Exception e) {
				RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
			}
		} else {
			userList = fetchUsersJson(msg, userList);
		}
		return userList;
	}

	private static List<UserInfo> fetchUsersJson(MessageBuilder msg, List<UserInfo> userList) throws IOException {
		String json;
		json = HttpApi.getSignedString(msg.toString());

		try {
			UserInfo[] users = GsonProvider.getGson().fromJson(json,
					UserInfo[].class);
			if (users != null) {
				// The caller's list is replaced by a fixed-size list backed by the array; if Gson
				// yields null, the original empty list is returned.
				userList = Arrays.asList(users);
			}
		} catch (JsonParseException e) {
			RenlabexLog.errorWithDetail(tag, "API", e.getMessage());
		}
		return userList;
	}

	/**
	 * Returns the users followed by the specified user
	 *
	 * @param nick
	 * @param pageIdx
	 */
	public static List<UserInfo> getFollowing(String nick, int pageIdx) throws DataException, IOException, HttpException {
		MessageBuilder msg;
		msg = baseRequest();
		msg.appendResourceString(R.string.followingusers_action);
		msg.appendString(nick);
		msg.appendMsgpack();
		msg.appendString("?count=25").appendString("&page=").appendString(Integer.toString(pageIdx));
		return parseUsers(msg, new ArrayList<UserInfo>());
	}
}
