package net.renlabex.mobile.v1.utils;

import android.content.Intent;

public class IntentRequest {
	private Intent intent;
	private int intentId;
	private boolean cancelable;
	private int maxAttempts;
	private int attempts;
	private int retries;
	private boolean stored;
	
	/**
	 * Defaults are one allowed attempt, not cancelable, not stored and id 0. The public
	 * constructors then set the intent.
	 */
	private IntentRequest(){
		this.attempts = 0;
		this.cancelable = false;
		this.maxAttempts = 1;
		this.retries = 0;
		this.stored = false;
		this.intent = null;
		this.intentId = 0;
	}
	
	/**
	 * 
	 * Default constructor
	 * 
	 * @param intent Intent used to request the service
	 * @param intentId Int id for the intent
	 * 
	 */
	public IntentRequest(Intent intent, int intentId){
		this(intent);
		setIntentId(intentId);
	}
	
	public IntentRequest(Intent intent, int intentId, boolean cancelable){
		this(intent,intentId);
		this.cancelable = cancelable;
	}
	
	public IntentRequest(Intent intent){
		this();
		this.intent = intent;
	}
	
	/**
	 * 
	 * @return Intent that encoded this class
	 */
	public Intent getIntent() {
		return intent;
	}
	
	/**
	 * 
	 * @return integer uniquely identifying this intent request
	 */
	public int getIntentId(){
		return intentId;
	}

	/**
	 * Needs a non-null intent, because the id is also written into it as the "intentid" extra. The
	 * two-argument constructors call this, so they need one too.
	 */
	public void setIntentId(int intentId) {
		this.intentId = intentId;
		intent.putExtra("intentid", intentId);
	}
	
	/**
	 * Compares this IntentRequest with other based on its intentId
	 * 
	 * @param other The other IntentRequest
	 * 
	 * @return true if this IntentRequest equals other, false if not
	 *
	 */
	
	@Override 
	public boolean equals(Object other){
		// Equality depends on intentId alone, so two requests with different intents but the same
		// id are equal.
		if(other != null && other instanceof IntentRequest){
			IntentRequest otherRequest = (IntentRequest) other;
			if(this.intentId == otherRequest.getIntentId()){
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode(){
		return intentId;
	}

	/**
	 * 
	 * @return Max amount of attempts to service the request, where value should be > 0
	 */
	public int getMaxAttempts() {
		return maxAttempts;
	}
	
	/**
	 * 
	 * @return True if the request is cancelable, false otherwise 
	 */
	public boolean isCancelable() {
		return cancelable;
	}
	
	
	/**
	 * 
	 * @return Retries of the request
	 */
	public int getRetries() {
		return retries;
	}

	/**
	 * Also copied into the intent as the "retries" extra, so the intent must be non-null.
	 */
	public void setRetries(int retries) {
		this.retries = retries;
		intent.putExtra("retries", retries);
	}

	/**
	 * 
	 * @return True if this request was already stored
	 */
	public boolean isStored() {
		return stored;
	}
	
	/**
	 * Also copied into the intent as the "stored" extra, so the intent must be non-null.
	 */
	public void setStored(boolean stored) {
		this.stored = stored;
		intent.putExtra("stored", stored);
	}
}
