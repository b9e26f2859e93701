/*
 * Maps locale identifiers from three sources (plain tags, Android resource folder names and macOS
 * .lproj folder names) onto a fixed list of twenty supported locales, and gives each listed locale
 * a legacy Windows code page. Each lookup builds an ICU LocaleMatcher over the shared priority
 * list, so every result is one of the listed locales. The same list also feeds the sorted tag
 * array, and the charset map is keyed by exactly those locales.
 */
package net.pellerex.gs.common;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.ibm.icu.util.LocaleMatcher;
import com.ibm.icu.util.LocalePriorityList;
import com.ibm.icu.util.ULocale;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class Locales {
    /**
     * When a request matches no entry, ICU's matcher returns the first one, US English, so the
     * order of this list decides the default.
     */
    private static LocalePriorityList priorityList = LocalePriorityList
            .add(ULocale.US)
            .add(ULocale.GERMANY)
            .add(ULocale.FRANCE)
            .add(new ULocale("es_ES"))
            .add(ULocale.JAPAN)
            .add(ULocale.SIMPLIFIED_CHINESE)
            .add(new ULocale("ru_RU"))
            .add(ULocale.TRADITIONAL_CHINESE)
            .add(ULocale.KOREA)
            .add(ULocale.ITALY)
            .add(new ULocale("ar_SA"))
            .add(new ULocale("da_DK"))
            .add(new ULocale("he_IL"))
            .add(new ULocale("nl_NL"))
            .add(new ULocale("nb_NO"))
            .add(new ULocale("nn_NO"))
            .add(new ULocale("pt_PT"))
            .add(new ULocale("pt_BR"))
            .add(new ULocale("pl_PL"))
            .add(new ULocale("sv_SE"))
            .build();

    /**
     * Keyed by the same ULocale values as the priority list; Western European entries share
     * Cp1252, while Japanese, Chinese, Russian, Korean, Arabic, Hebrew and Polish get their own
     * code pages.
     */
    private static Map<ULocale, Charset> ansiMap = ImmutableMap.<ULocale, Charset>builder()
            .put(ULocale.US, Charset.forName("Cp1252"))
            .put(ULocale.GERMANY, Charset.forName("Cp1252"))
            .put(ULocale.FRANCE, Charset.forName("Cp1252"))
            .put(new ULocale("es_ES"), Charset.forName("Cp1252"))
            .put(ULocale.JAPAN, Charset.forName("Windows-31J"))
            .put(ULocale.SIMPLIFIED_CHINESE, Charset.forName("GB18030"))
            .put(new ULocale("ru_RU"), Charset.forName("CP1251"))
            .put(ULocale.TRADITIONAL_CHINESE, Charset.forName("Big5"))
            .put(ULocale.KOREA, Charset.forName("Cp949"))
            .put(ULocale.ITALY, Charset.forName("Cp1252"))
            .put(new ULocale("ar_SA"), Charset.forName("Cp1256"))
            .put(new ULocale("da_DK"), Charset.forName("Cp1252"))
            .put(new ULocale("he_IL"), Charset.forName("Cp1255"))
            .put(new ULocale("nl_NL"), Charset.forName("Cp1252"))
            .put(new ULocale("nb_NO"), Charset.forName("Cp1252"))
            .put(new ULocale("nn_NO"), Charset.forName("Cp1252"))
            .put(new ULocale("pt_PT"), Charset.forName("Cp1252"))
            .put(new ULocale("pt_BR"), Charset.forName("Cp1252"))
            .put(new ULocale("pl_PL"), Charset.forName("Cp1250"))
            .put(new ULocale("sv_SE"), Charset.forName("Cp1252"))
            .build();

    /**
     * Language tags of every listed locale in alphabetical order, filled once by the static block;
     * for example "en-US" sorts before "es-ES".
     */
    public static String[] SupportedLocales;

    static {
        Iterator<ULocale> iterator = priorityList.iterator();
        // The TreeSet drops duplicate tags and sorts them, so the array order does not follow the
        // priority order.
        SortedSet<String> locales = new TreeSet<>();
        while (iterator.hasNext()) {
            ULocale t = iterator.next();
            locales.add(t.toLanguageTag());
        }

        SupportedLocales = Iterables.toArray(locales, String.class);
    }

    /**
     * Resolves a string such as "de-AT" to the closest listed locale, here Germany; a fresh
     * matcher is built on each call.
     */
    public static ULocale getLocale(String id) {
        LocaleMatcher matcher = new LocaleMatcher(priorityList);
        return matcher.getBestMatch(id);
    }

    /**
     * Exact-key lookup: getAnsi(ULocale.GERMANY) gives Cp1252, but a language-only locale such as
     * new ULocale("de"), or any unlisted locale, falls back to ISO-8859-1.
     */
    public static Charset getAnsi(ULocale locale) {
        return ansiMap.getOrDefault(locale, Charsets.ISO_8859_1);
    }

    /**
     * Resolves the locale of an Android resource folder name (e.g. "values-fr-rCA"),
     * skipping the first segment and any mcc/mnc qualifiers.
     */
    public static ULocale getAndroidLocale(String folderName){
        Pattern sNetworkCodePattern = Pattern.compile("^mnc(\\d{1,3})$");
        Pattern sCountryCodePattern = Pattern.compile("^mcc(\\d{3})$");

        boolean handled = false;
        Iterable<String> segments = Splitter.on('-').trimResults().split(folderName);
        Iterator<String> iterator = segments.iterator();
        // Splitter yields at least one segment even for an empty name, so this next() cannot fail;
        // it drops the resource type such as "values".
        iterator.next();
        // Stays US when no language segment is found, e.g. for "drawable-hdpi".
        ULocale locale = ULocale.US;
        while (iterator.hasNext()) {
            String segment = iterator.next();
            // Network qualifiers such as "mcc310" or "mnc004" may come before the language and are
            // passed over.
            if(sNetworkCodePattern.matcher(segment).matches() || sCountryCodePattern.matcher(segment).matches()){
                continue;
            }

            // Any two- or three-letter alphabetic segment counts as a language; longer qualifiers
            // such as "land" fall through and the scan goes on.
            int len = segment.length();
            // language
            if((len == 2 && Character.isLetter(segment.charAt(0)) && Character.isLetter(segment.charAt(1)))
             || (len ==3 && Character.isLetter(segment.charAt(0)) && Character.isLetter(segment.charAt(1))
                        && Character.isLetter(segment.charAt(2)))
            ){
                // "car" passes the letter test but is not taken as a language.
                if(segment.equalsIgnoreCase("car")){
                    continue;
                }
                locale = new ULocale(segment);
                handled = true;
                // Takes the first later segment of "r" plus two letters, so "values-en-land-rGB"
                // gives en_GB; upper-casing with a fixed locale makes "rgb" work the same under
                // any default locale.
                while (iterator.hasNext()){
                    segment = iterator.next();
                    if((segment.startsWith("r") || segment.startsWith("R"))
                            && segment.length() == 3
                            && Character.isLetter(segment.charAt(1))
                            && Character.isLetter(segment.charAt(2))){
                        locale = new ULocale.Builder().setLocale(locale)
                                .setRegion(segment.substring(1).toUpperCase(Locale.US)).build();
                        break;
                    }
                }
            }

            if(handled){
                break;
            }
        }

        // Snaps the parsed locale to the list, so "values-fr-rCA" ends as France and an unlisted
        // language ends as US.
        LocaleMatcher matcher = new LocaleMatcher(priorityList);
        locale = matcher.getBestMatch(locale);

        return locale;
    }

    public static ULocale getMacLocale(String folderName) {
        ULocale locale = ULocale.US;
        // Uses the part before the last ".lproj", so "fr.lproj" is matched as "fr"; a name without
        // the suffix, or ".lproj" alone where the index is 0, keeps US.
        int idx = folderName.lastIndexOf(".lproj");
        if (idx > 0) {
            String id = folderName.substring(0, idx);
            LocaleMatcher matcher = new LocaleMatcher(priorityList);
            locale = matcher.getBestMatch(id);
        }

        return locale;
    }
}
