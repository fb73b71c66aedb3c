/*
 * Carries the outcome of one avatar activity: which activity it was, its kind, its status, when it
 * ran and a free-text message. Jackson reads and writes it with snake_case keys such as
 * activity_id and execution_date, and drops any incoming key it does not know.
 */
package com.fenrerex.mediacentric.servicescommon.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AvatarActivityReport {
    private int activityId;
    private AvatarActivityStatus activityStatus;
    private Date executionDate;
    private String reportMessage;
    private AvatarActivityType activityType;
    
    /**
     * Leaves every field at its default (id 0, the rest null) so a deserializer can fill the
     * object through the setters.
     */
    public AvatarActivityReport() {
        //EMPTY CONSTRUCTOR            
    }

    /**
     * Fills only the id and type; status, execution date and message stay null until they are set.
     */
    public AvatarActivityReport(int avatarActivityId, AvatarActivityType avatarActivityType) {
        this.activityId=avatarActivityId;
        this.activityType=avatarActivityType;
    }
        
    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public AvatarActivityStatus getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(String activityStatus) {
        this.activityStatus = AvatarActivityStatus.valueOf(activityStatus.toUpperCase());
    }
    
    public void setActivityStatus(AvatarActivityStatus activityStatus) {
        this.activityStatus = activityStatus;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    public String getReportMessage() {
        return reportMessage;
    }

    public void setReportMessage(String reportMessage) {
        this.reportMessage = reportMessage;
    }

    public AvatarActivityType getActivityType() {
        return activityType;
    }

    public void setActivityType(AvatarActivityType activityType) {
        this.activityType = activityType;
    }
    
    
}
