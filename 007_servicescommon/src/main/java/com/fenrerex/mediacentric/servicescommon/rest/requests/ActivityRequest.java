/*
 * Adds an integer activity_id parameter to the connect-request parameter map, and makes each
 * concrete subclass name the activity type it performs.
 */
package com.fenrerex.mediacentric.servicescommon.rest.requests;

import com.fenrerex.mediacentric.servicescommon.beans.AvatarActivityType;

import org.apache.commons.lang3.StringUtils;

public abstract class ActivityRequest extends ConnectRequest{

    public abstract AvatarActivityType getActivityType();

    /**
     * Get the activity_id parameter
     *
     * @return -
     */
    public int getActivity_id() {
        String id = get("activity_id").toString();
        // An unset key makes get return its empty-string default, so 0 comes back instead of a
        // parse failure.
        if (StringUtils.isBlank(id)) return 0;
        return Integer.parseInt(get("activity_id").toString());
    }

    /**
     * Set the activity_id parameter
     *
     * @param avatar_activity_id -
     */
    public void setActivity_id(int avatar_activity_id) {
        put("activity_id", avatar_activity_id);
    }
}
