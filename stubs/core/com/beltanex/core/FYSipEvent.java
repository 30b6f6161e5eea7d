// Stand-in for the native SIP/media engine's API: one PUBLISH and the text of its answer.
package com.beltanex.core;

public class FYSipEvent {
    private final String eventName;
    private final String responseText;

    FYSipEvent(String eventName, String responseText) {
        this.eventName = eventName;
        this.responseText = responseText;
    }

    public String getEventName() {
        return eventName;
    }

    public String getResponseText() {
        return responseText;
    }
}
