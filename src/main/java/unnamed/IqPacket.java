package unnamed;

import java.util.Hashtable;

public class IqPacket
  extends XmlElement
{
    public IqPacket() {}
    
    public String getElementName()
    {
        return "iq";
    }
    
    public boolean isStanza()
    {
        return true;
    }
    
    public void setAttribute(String name, String value)
    {
        super.setAttribute(name, value);
    }
    
    public IqPacket(XmlElement parent, Hashtable attributes)
    {
        super(parent, attributes);
    }
    
    public XmlElement getQuery()
    {
        return findChild("query");
    }
    
    public String getId()
    {
        return super.getAttribute("id");
    }
    
    public String getFrom()
    {
        return super.getAttribute("from");
    }
    
    public String getAttribute(String name)
    {
        return super.getAttribute(name);
    }
    
    public boolean isFromTrusted()
    {
        boolean result = false;
        
        String from = getFrom();
        if ((from == null) || (from.equals(""))) {
            result = true;
        } else if (!from.startsWith(AppController.getTrustedPrefix()))
        {
            String bare = from;
            int slashIndex = bare.indexOf("/");
            if (slashIndex != -1) {
                bare = bare.substring(0, slashIndex);
            }
            String domain = bare.substring(bare.indexOf("@") + 1);
            if (isDomainOf(domain, AppController.getTrustedDomain())) {
                result = true;
            }
        }
        else {
            result = true;
        }
        return result;
    }
    
    private static boolean isDomainOf(String domain, String expected)
    {
        if ((expected == null) || (expected.equals(""))) {
            return false;
        }
        if (domain.equals(expected)) {
            return true;
        }
        if (expected.startsWith(".")) {
            return domain.endsWith(expected);
        }
        return domain.endsWith("." + expected);
    }
    
    public int getTypeCode()
    {
        int result = -1;
        String type = super.getAttribute("type");
        if (type != null) {
            if (type.equals("get")) {
                result = 1;
            }
            else if (type.equals("set")) {
                result = 2;
            }
            else if (type.equals("result")) {
                result = 3;
            }
            else if (type.equals("error")) {
                result = 4;
            }
        }
        return result;
    }
}
