/*
 * Robolectric tests of the app's text and storage rules. They cover how SafeManager stores and
 * reloads the control list, how GsonUtils, TextTk, CollectionTk.compare and StringUtils treat
 * null, blank and bad input, and what TextHelper.parseHtml and ClassParser produce. The
 * control-list test writes through setControlApps and reads back through reloadedControlApps,
 * which runs initBase against the packages installed by install.
 */
package com.jalvalin.graybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.jalvalin.graybox.application.MainApp;
import com.jalvalin.graybox.common.ClassParser;
import com.jalvalin.graybox.common.ShellCmd;
import com.jalvalin.graybox.safe.SafeManager;
import com.jalvalin.graybox.toolkit.CollectionTk;
import com.jalvalin.graybox.toolkit.TextTk;
import com.jalvalin.graybox.utils.ArrayUtils;
import com.jalvalin.graybox.utils.GsonUtils;
import com.jalvalin.graybox.utils.StringUtils;
import com.jalvalin.graybox.utils.TextHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
    private MainApp app;

    @Before
    public void setUp() {
        app = Fresh.app();
    }

    @Test
    public void storedControlAppsReloadWithoutDuplicatesOrRemovedApps() {
        install("com.example.one");
        install("com.example.two");
        // The preference keeps the list exactly as given, commas between, with the duplicate and
        // the uninstalled package included; only the reload filters it. For example, [one, two,
        // one, gone] becomes [one, two], keeping first-seen order.
        SafeManager.getInstance().setControlApps(Arrays.asList("com.example.one", "com.example.two", "com.example.one", "com.example.gone"));
        assertEquals("com.example.one,com.example.two,com.example.one,com.example.gone",
                app.getSharedPreferences("policy", 0).getString("control_apps", null));
        assertEquals(Arrays.asList("com.example.one", "com.example.two"), reloadedControlApps());

        SafeManager.getInstance().setControlApps(Collections.emptyList());
        // An empty stored list reloads as an empty list, not null, or isEmpty would throw.
        assertTrue(reloadedControlApps().isEmpty());
    }

    @Test
    public void gsonGivesNullForNullOrBadJson() {
        // Null and truncated JSON both give null instead of throwing; valid JSON keeps its types,
        // so true arrives as Boolean.TRUE.
        assertNull(GsonUtils.gsonToBean(null, ShellCmd.class));
        assertNull(GsonUtils.gsonToBean("{\"status\":", ShellCmd.class));
        assertNull(GsonUtils.gsonToMap(null));
        assertNull(GsonUtils.gsonToMap("{\"on\":"));
        Map<String, Object> params = GsonUtils.gsonToMap("{\"on\":true,\"pkg\":\"a.b\"}");
        assertEquals(Boolean.TRUE, params.get("on"));
        assertEquals("a.b", params.get("pkg"));
    }

    @Test
    public void textBlankAndFullEqualityRules() {
        assertTrue(TextTk.isEmptyValue(null));
        // Whitespace-only text counts as empty, but a no-break space (U+00A0) does not; equalsFull
        // compares by value and treats two nulls as equal.
        assertTrue(TextTk.isEmptyValue(" \n\t"));
        assertFalse(TextTk.isEmptyValue(" x "));
        assertFalse(TextTk.isEmptyValue("\u00a0"));
        assertFalse(TextTk.has(""));
        assertTrue(TextTk.equalsFull(null, null));
        assertFalse(TextTk.equalsFull(null, "1"));
        assertFalse(TextTk.equalsFull("1", null));
        assertTrue(TextTk.equalsFull("1", new String("1")));
        assertFalse(TextTk.equalsFull("1", "2"));
    }

    @Test
    public void collectionCompareSplitsAddsRemovesAndRetains() {
        // compare(old, new) puts items found in both into retainList, items only in old into
        // removeList, and items only in new into addList. A list with no items is null, not empty,
        // and isSame ignores order.
        CollectionTk.CompareResult<String> both = CollectionTk.compare(Arrays.asList("a", "b"), Arrays.asList("b", "c"));
        assertEquals(Collections.singletonList("b"), both.retainList);
        assertEquals(Collections.singletonList("a"), both.removeList);
        assertEquals(Collections.singletonList("c"), both.addList);
        assertFalse(both.isSame());

        CollectionTk.CompareResult<String> fromNone = CollectionTk.compare(null, Arrays.asList("a"));
        assertEquals(Collections.singletonList("a"), fromNone.addList);
        assertNull(fromNone.removeList);
        CollectionTk.CompareResult<String> toNone = CollectionTk.compare(Arrays.asList("a"), Collections.emptyList());
        assertEquals(Collections.singletonList("a"), toNone.removeList);
        assertNull(toNone.addList);
        assertTrue(CollectionTk.compare(null, null).isSame());
        assertTrue(CollectionTk.compare(Arrays.asList("a", "b"), Arrays.asList("b", "a")).isSame());
    }

    @Test
    public void numberTextFallsBackToDefault() {
        // stringToInt falls back to the default on null and on "12.5", while valueOfInt truncates
        // "3.9" to 3; valueOfBooleanEx passes a null default through and reads "no" as false
        // whatever the default.
        assertEquals(3, StringUtils.stringToInt("3", 0));
        assertEquals(7, StringUtils.stringToInt(null, 7));
        assertEquals(7, StringUtils.stringToInt("12.5", 7));
        assertEquals(30L, StringUtils.stringToLong("30", 10));
        assertEquals(10L, StringUtils.stringToLong("", 10));
        assertEquals(123456789, StringUtils.valueOfInt("123456789", 0));
        assertEquals(3, StringUtils.valueOfInt("3.9", 0));
        assertTrue(StringUtils.valueOfBoolean(null, true));
        assertEquals(Boolean.TRUE, StringUtils.valueOfBooleanEx(null, true));
        assertNull(StringUtils.valueOfBooleanEx(null, null));
        assertEquals(Boolean.FALSE, StringUtils.valueOfBooleanEx("no", true));
    }

    @Test
    public void htmlStyleBlockOnOneLineIsCutAndTheRestKept() {
        // The style block vanishes and the whole document reduces to "a"; in the second case the
        // style sits on its own line, and only that line is dropped while both paragraphs are
        // kept.
        assertEquals("a", TextHelper.parseHtml("<html><head><style>p{color:red}</style></head><body><p>a</p></body></html>").toString().trim());
        String text = TextHelper.parseHtml("<style>p{color:red}</style>\n<p>a</p>\n<p>b</p>").toString();
        assertTrue(text, text.contains("a") && text.contains("b") && !text.contains("color"));
    }

    @Test
    public void classSourceImportsArrayElementTypes() {
        ClassParser parser = new ClassParser(app);
        parser.setClassName(ArrayUtils.class.getName());
        String source = parser.parse().toString();
        // The generated source must import java.lang.Object by name and contain no import of a JVM
        // array descriptor such as [Ljava.lang.Object;.
        assertTrue(source, source.contains("import java.lang.Object\n"));
        assertFalse(source, source.contains("import ["));
    }

    private List<String> reloadedControlApps() {
        // The returned app is ignored; the call is made for its effect before initBase reads the
        // stored list back.
        Fresh.app();
        SafeManager manager = SafeManager.getInstance();
        manager.initBase(app);
        return manager.getControlApps();
    }

    private void install(String pkg) {
        // A bare PackageInfo with only the package name is enough for the reload to treat the
        // package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
