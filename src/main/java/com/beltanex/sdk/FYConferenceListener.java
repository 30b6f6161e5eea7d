/*
 * Events FYConference sends as a conference request and its SIP call progress; task failures and
 * SIP errors both arrive as onConferenceFailed.
 */
package com.beltanex.sdk;

public interface FYConferenceListener {
    public void onConferenceJoinSuccessful(String confId);

    public void onConferenceFailed(FYError error);
    
    public void onConferenceRunning();
    
    public void onConferenceEnd();
}
