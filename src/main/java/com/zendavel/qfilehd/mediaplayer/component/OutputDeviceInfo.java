/*
 * Mutable holder for a render device ID and a render device type, both of which start as empty
 * strings rather than null.
 */
package com.zendavel.qfilehd.mediaplayer.component;

public class OutputDeviceInfo {
    /**
     * These fields are package-private, so code in the same package can set them without calling
     * the setters.
     */
    String renderDeviceID = "";
    String renderDeviceType = "";

    public String getRenderDeviceID() {
        return renderDeviceID;
    }

    public void setRenderDeviceID(String renderDeviceID) {
        this.renderDeviceID = renderDeviceID;
    }

    public String getRenderDeviceType() {
        return renderDeviceType;
    }

    public void setRenderDeviceType(String renderDeviceType) {
        this.renderDeviceType = renderDeviceType;
    }
}
