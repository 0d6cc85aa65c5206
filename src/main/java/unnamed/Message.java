/*
 * Holds one message or notification row and manages message templates in a record store. Each
 * template is a record of two UTF strings, jid then text. loadTemplates rebuilds Message objects
 * in record id order and remembers each record id, which saveTemplate uses to rewrite a record in
 * place and deleteMessage uses to remove it. All store access is synchronized on the class, so
 * these calls never interleave. duplicate copies an entry field by field and lets AppController
 * supply the instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A text with its sender: a message template (stored in a record store, one record each) or a
 * notification entry of the inbox (AppController extends it with the entry's own fields).
 */
public class Message
{
    
    /** Record store holding one record per template. */
    private static final String TEMPLATE_STORE = "templates";
    /** At most this many templates are kept. */
    static final int            MAX_TEMPLATES  = 50;
    
    public String               jid;
    public boolean              read;
    public int                  type;
    public String               text;
    /** Key of a notification entry in its slot; copies share the same object. */
    public Object               accountId;
    public String               sender;
    public String               label;
    public String               senderName;
    /** The text a chat sends when this message is picked (a template sends its text). */
    public String               pendingText;
    /** Record id of a stored template, -1 while it is not stored. */
    int                         recordId       = -1;
    
    public Message()
    {
    }
    
    public Message(String jid, String text)
    {
        this.jid = jid;
        this.text = text;
        // Both pendingText and sender start as the given values, so a template loaded from the
        // store sends its own text.
        this.pendingText = text;
        this.sender = jid;
    }
    
    public static String getString(short id)
    {
        return AppController.getString(id);
    }
    
    /**
     * Rows of requests (type 5) have no action of their own; every other kind opens something.
     */
    public boolean hasAction()
    {
        // Only type 5 answers false; any other type answers true, including 0 on a new Message.
        return type != 5;
    }
    
    /**
     * A copy of the entry with the same fields; the copy of an AppController entry is an
     * AppController.
     */
    public static Message duplicate(Message m)
    {
        if (m == null)
        {
            return null;
        }
        Message copy;
        if (m instanceof AppController)
        {
            // AppController supplies an instance of its own type; copyFrom then overwrites only
            // the fields declared here, and accountId is the same object in both.
            copy = ((AppController) m).copy();
        }
        else
        {
            copy = new Message();
        }
        copy.copyFrom(m);
        return copy;
    }
    
    void copyFrom(Message m)
    {
        jid = m.jid;
        read = m.read;
        type = m.type;
        text = m.text;
        accountId = m.accountId;
        sender = m.sender;
        label = m.label;
        senderName = m.senderName;
        pendingText = m.pendingText;
        recordId = m.recordId;
    }
    
    /**
     * Stores the read flag of the notification entry with this key in its slot.
     */
    public static void updateStatus(int type, Object accountId, boolean read)
    {
        AppController.markRead(type, accountId, read);
    }
    
    /**
     * The stored templates in the order they were first saved; an empty vector when there are
     * none.
     */
    public static synchronized Vector loadTemplates()
    {
        Vector result = new Vector();
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(TEMPLATE_STORE, true);
            // With no comparator the enumeration order is unspecified, so the ids are collected
            // first and sorted.
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            Vector ids = new Vector();
            while (en.hasNextElement())
            {
                int id = en.nextRecordId();
                // sorted by record id, so the oldest template comes first
                int pos = 0;
                while (pos < ids.size() && ((Integer) ids.elementAt(pos)).intValue() < id)
                {
                    pos++;
                }
                // Insertion sort: ids 5, 2, 9 build [5], then [2, 5], then [2, 5, 9].
                ids.insertElementAt(Integer.valueOf(id), pos);
            }
            en.destroy();
            for (int i = 0; i < ids.size(); i++)
            {
                int id = ((Integer) ids.elementAt(i)).intValue();
                // The read order must match saveTemplate's write order: jid first, then text.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                String jid = in.readUTF();
                String text = in.readUTF();
                Message m = new Message(jid, text);
                m.recordId = id;
                result.addElement(m);
            }
        }
        catch (Exception e)
        {
            // an unreadable store gives the templates read so far
        }
        finally
        {
            close(rs);
        }
        return result;
    }
    
    /**
     * Adds a new template, or rewrites a stored one. A new template beyond the 50th is not kept.
     */
    public static synchronized void saveTemplate(Message m)
    {
        if (m == null || m.text == null)
        {
            return;
        }
        // pendingText follows the edited text even if the write below fails.
        m.pendingText = m.text;
        RecordStore rs = null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A null jid is written as "", so loadTemplates gives it back as "" rather than null.
            out.writeUTF(m.jid == null ? "" : m.jid);
            out.writeUTF(m.text);
            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(TEMPLATE_STORE, true);
            // Record ids start at 1, so a positive id marks a template that is already stored, and
            // -1 marks a new one.
            if (m.recordId > 0)
            {
                try
                {
                    rs.setRecord(m.recordId, data, 0, data.length);
                    return;
                }
                catch (RecordStoreException gone)
                {
                    // the record was deleted meanwhile: store it as a new one below
                }
            }
            // The cap counts the records already in the store; when 50 are present a new template
            // is dropped and its recordId is left unchanged.
            if (rs.getNumRecords() < MAX_TEMPLATES)
            {
                m.recordId = rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // nothing stored
        }
        finally
        {
            close(rs);
        }
    }
    
    /**
     * Removes every template.
     */
    public static synchronized void deleteTemplate()
    {
        try
        {
            // Deleting the whole store removes every record; the next open with create set to true
            // starts an empty store whose ids begin again at 1.
            RecordStore.deleteRecordStore(TEMPLATE_STORE);
        }
        catch (RecordStoreException e)
        {
            // no templates were stored
        }
    }
    
    /**
     * Removes one stored template.
     */
    public static synchronized void deleteMessage(Message m)
    {
        // A template that was never stored (id -1 or 0) has nothing to remove.
        if (m == null || m.recordId <= 0)
        {
            return;
        }
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(TEMPLATE_STORE, true);
            rs.deleteRecord(m.recordId);
            // Reset only after the delete succeeds; on failure the old id stays.
            m.recordId = -1;
        }
        catch (Exception e)
        {
            // already gone
        }
        finally
        {
            close(rs);
        }
    }
    
    /**
     * Close failures are ignored so that finally blocks can always call this, including with null
     * when opening failed.
     */
    static void close(RecordStore rs)
    {
        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
    }
}
