// Stand-in for the Kingdee Cosmic platform: a QR code showing a url.
package kd.bos.form.control;

public class QRCode extends Control {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    /** Host: the url the code carries. */
    public String getUrl() {
        return url;
    }
}
