/*
 * Checks that InformationXMLParser turns one information XML tree into nested Items and keeps or
 * drops items by their platform attribute. The same TREE is parsed twice, once with true and once
 * with false. ids() turns each level into a list of ids, and the test compares those lists as
 * strings.
 */
package philips.myremote.apphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.apphome.InformationXMLParser.Item;

@RunWith(RobolectricTestRunner.class)
public class InformationXMLParserTest {

    /**
     * Two top-level items, main and legal; under main, a holds a nested a1, and tablet, ios and b
     * each carry a platform attribute, so the id lists show which platform values each parse
     * keeps.
     */
    private static final String TREE = "<information><item id=\"main\" title=\"Information\">"
            + "<item id=\"a\" title=\"A\"><item id=\"a1\" title=\"A1\" url=\"a1.html\"/></item>"
            + "<item id=\"tablet\" title=\"Tablet\" url=\"t.html\" platform=\"ipad\"/>"
            + "<item id=\"ios\" title=\"iOS\" url=\"i.html\" platform=\"ios\"/>"
            + "<item id=\"b\" title=\"B\" url=\"b.html\" platform=\"android\"/></item>"
            + "<item id=\"legal\" title=\"Legal\" url=\"l.html\"/></information>";

    private static List<String> ids(List<Item> items) {
        List<String> ids = new ArrayList<String>();
        for (Item item : items)
            ids.add(item.id);
        return ids;
    }

    @Test
    public void nestedItemsGoToTheirParentAndPlatformItemsAreKeptOnlyWhereTheyBelong() {
        InformationXMLParser phone = new InformationXMLParser();
        phone.parse(TREE, true);
        // With true, tablet and ios drop out of main while b, marked android, stays; main itself
        // has no url because it only groups children.
        assertEquals("[main, legal]", ids(phone.getItemsList()).toString());
        Item main = phone.getItemsList().get(0);
        assertNull(main.url);
        assertEquals("[a, b]", ids(main.children).toString());
        assertEquals("a1.html", main.children.get(0).children.get(0).url);

        InformationXMLParser tablet = new InformationXMLParser();
        tablet.parse(TREE, false);
        // With false, tablet (platform ipad) is kept, while ios is dropped by both parses.
        assertEquals("[a, tablet, b]", ids(tablet.getItemsList().get(0).children).toString());
    }
}
