/*
 * Maps an attachment to the view type used to show it, testing video, GIF, static picture and link
 * in that order and falling back to PLAIN. A null attachment fails every test and also ends as
 * PLAIN.
 */
package net.renlabex.mobile.v1.media;

import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.types.AttachmentViewType;

public class AttachmentClassifier {


    public static AttachmentViewType classify(Attachment attachment) {


        AttachmentViewType type = AttachmentViewType.PLAIN;

        if (AttachmentHelper.isVideo(attachment)) {

            type = AttachmentViewType.VIDEO;

        } else if (AttachmentHelper.isGif(attachment)) {

            type = AttachmentViewType.GIF;

        } else if (AttachmentHelper.isStaticPicture(attachment)) {

            type = AttachmentViewType.PICTURE;

        } else if (AttachmentHelper.isLinkLike(attachment)) {

            type = AttachmentViewType.LINK;

        }


        return type;
    }


}
