/*
 * Checks how Locales maps resource file stems, Android values folders and .lproj folders to
 * locales. A bare language gets its usual country, and a name with no language falls back to
 * en-US.
 */
package net.pellerex.gs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.icu.util.ULocale;

import org.junit.jupiter.api.Test;

class LocalesTest {

    @Test
    void fileStemsMatchSupportedLocales() {
        assertEquals(ULocale.FRANCE, Locales.getLocale("fr"));
        assertEquals(ULocale.JAPAN, Locales.getLocale("ja-JP"));
        assertEquals(new ULocale("pt_BR"), Locales.getLocale("pt_BR"));
        assertEquals(ULocale.TRADITIONAL_CHINESE, Locales.getLocale("zh-TW"));
        // A stem that names no language, such as messages, gives en-US.
        assertEquals(ULocale.US, Locales.getLocale("messages"));
    }

    @Test
    void androidFolderNames() {
        assertEquals(ULocale.GERMANY, Locales.getAndroidLocale("values-de"));
        // Qualifiers before the language are passed over, and rBR gives the Brazil region.
        assertEquals(new ULocale("pt_BR"), Locales.getAndroidLocale("values-mcc724-pt-rBR"));
        assertEquals(ULocale.US, Locales.getAndroidLocale("values-car-night"));
        assertEquals(ULocale.US, Locales.getAndroidLocale("values"));
    }

    @Test
    void lprojFolderNames() {
        assertEquals(ULocale.KOREA, Locales.getMacLocale("ko.lproj"));
        assertEquals(ULocale.US, Locales.getMacLocale(".lproj"));
    }
}
