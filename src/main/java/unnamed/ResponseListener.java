/*
 * Receives parsed IQ packets with their request id, and any other parsed XML elements.
 */
package unnamed;

public interface ResponseListener {

	void onResponse(IqPacket iq, int requestId);

	void onElement(XmlElement element);
}
