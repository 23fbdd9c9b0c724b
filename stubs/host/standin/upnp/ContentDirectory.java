/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices.
 * The ContentDirectory service of the stand-in media servers, over a tree of DIDL objects that
 * the server keeps.
 */
package standin.upnp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class ContentDirectory extends UpnpDevice.Service
{
    public static final String TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /**
     * The server's content, read at each Browse.
     */
    public interface Tree
    {
        /** The object, or null when there is none with that id. */
        Didl.Obj object(String id);

        /** The children of a container, in order; null when id is not a container. */
        List<Didl.Obj> children(String id);
    }

    private final Tree mTree;
    private int mSystemUpdateId = 1;

    public ContentDirectory(String name, Tree tree)
    {
        super(TYPE, "urn:upnp-org:serviceId:ContentDirectory", name, true);
        mTree = tree;
    }

    public synchronized int systemUpdateId()
    {
        return mSystemUpdateId;
    }

    @Override
    protected String[] actions()
    {
        return new String[] { "Browse", "GetSystemUpdateID", "GetSearchCapabilities", "GetSortCapabilities" };
    }

    @Override
    public synchronized Map<String, String> eventedState()
    {
        Map<String, String> state = new LinkedHashMap<String, String>();
        state.put("SystemUpdateID", String.valueOf(mSystemUpdateId));
        state.put("ContainerUpdateIDs", "");
        return state;
    }

    /**
     * The content changed: the SystemUpdateID goes up and the subscribers hear of it, with the
     * new update ids of the containers that changed (id, updateId pairs; may be empty).
     */
    public void changed(Map<String, Integer> containerUpdateIds)
    {
        Map<String, String> event = new LinkedHashMap<String, String>();
        synchronized (this)
        {
            mSystemUpdateId++;
            event.put("SystemUpdateID", String.valueOf(mSystemUpdateId));
        }
        if (!containerUpdateIds.isEmpty())
        {
            StringBuilder ids = new StringBuilder();
            for (Map.Entry<String, Integer> e : containerUpdateIds.entrySet())
            {
                if (ids.length() > 0)
                    ids.append(',');
                ids.append(e.getKey()).append(',').append(e.getValue());
            }
            event.put("ContainerUpdateIDs", ids.toString());
        }
        publish(event);
    }

    @Override
    protected void action(HttpExchange ex, Soap.Request r) throws IOException
    {
        if (r.action.equals("GetSystemUpdateID"))
        {
            Soap.reply(ex, type, r.action, "Id", String.valueOf(systemUpdateId()));
        }
        else if (r.action.equals("GetSearchCapabilities"))
        {
            Soap.reply(ex, type, r.action, "SearchCaps", "");
        }
        else if (r.action.equals("GetSortCapabilities"))
        {
            Soap.reply(ex, type, r.action, "SortCaps", "");
        }
        else
        {
            browse(ex, r);
        }
    }

    private void browse(HttpExchange ex, Soap.Request r) throws IOException
    {
        int start;
        int count;
        try
        {
            start = Integer.parseInt(r.arg("StartingIndex").trim());
            count = Integer.parseInt(r.arg("RequestedCount").trim());
        }
        catch (NumberFormatException e)
        {
            Soap.fault(ex, 402, "Invalid Args");
            return;
        }
        String id = r.arg("ObjectID");
        Didl.Obj object = mTree.object(id);
        if (object == null)
        {
            Soap.fault(ex, 701, "No such object");
            return;
        }
        List<Didl.Obj> result = new ArrayList<Didl.Obj>();
        int total;
        if (r.arg("BrowseFlag").equals("BrowseMetadata"))
        {
            result.add(object);
            total = 1;
        }
        else if (r.arg("BrowseFlag").equals("BrowseDirectChildren"))
        {
            List<Didl.Obj> children = mTree.children(id);
            if (children == null)
            {
                Soap.fault(ex, 710, "No such container");
                return;
            }
            total = children.size();
            int end = count == 0 ? total : Math.min(total, start + count);
            for (int i = start; i < end; i++)
                result.add(children.get(i));
        }
        else
        {
            Soap.fault(ex, 402, "Invalid Args");
            return;
        }
        int updateId = object.containerUpdateId >= 0 ? object.containerUpdateId : systemUpdateId();
        Soap.reply(ex, type, r.action, "Result", Didl.toXml(result), "NumberReturned", String.valueOf(result.size()),
                "TotalMatches", String.valueOf(total), "UpdateID", String.valueOf(updateId));
    }
}
