package com.fenrerex.mediacentric.servicescommon.rest.requests;

import com.fenrerex.mediacentric.servicescommon.beans.AvatarActivityType;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class PostRequest extends ActivityRequest {

    /**
     * Both values go through put(), so a null message is left unset rather than stored.
     */
    public PostRequest(String message, int avatarActivityId) {
        setActivity_id(avatarActivityId);
        setMessage(message);
    }

    public PostRequest() {

    }

    /**
     * Set the message
     *
     * @param message The message to post
     */
    public void setMessage(String message) {
        put("message", message);
    }

    /**
     * Get the message
     *
     * @return The message to post
     */
    public String getMessage() {
        return get("message").toString();
    }

    @Override
    public AvatarActivityType getActivityType() {
        return AvatarActivityType.POST_TEXT_ON_WALL;
    }

}
