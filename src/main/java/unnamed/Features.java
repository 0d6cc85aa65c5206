/*
 * String constants only, with no behaviour; each capability comes in two spellings, one per
 * announcement form, with VOICE, VIDEO and CALL each paired with its _ALT value.
 */
package unnamed;

/**
 * Capabilities a contact's resource can announce: the entity-capabilities extensions of the
 * older caps form (ext) and the Jingle namespaces of service discovery.
 */
public class Features
{
    public static final String VOICE     = "voice-v1";
    public static final String VOICE_ALT = "urn:xmpp:jingle:apps:rtp:audio";
    public static final String VIDEO     = "video-v1";
    public static final String VIDEO_ALT = "urn:xmpp:jingle:apps:rtp:video";
    public static final String CALL      = "urn:xmpp:jingle:1";
    public static final String CALL_ALT  = "http://www.google.com/session";
}
