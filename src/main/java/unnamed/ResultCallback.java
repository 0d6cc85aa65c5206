package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Receives the results of requests made before login (language list and pack, captcha image,
 * registration, phone number). A failed request passes null to the result method it belongs to.
 */
public interface ResultCallback
{
    /** Raw response body (for example a language pack), or null on failure. */
    void onResponse(byte[] data);

    /** Language list, or null on failure. */
    void onLanguagesRetrieved(Vector languages);

    /** Image fetched (for example the captcha), or null on failure. */
    void onImageLoaded(Image image);

    /** Error text the server sent with a failed request. */
    void setErrorText(String text);

    /** Result code of a request (0 = ok). */
    void setErrorCode(short code);
}
