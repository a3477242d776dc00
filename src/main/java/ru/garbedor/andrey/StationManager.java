/*
 * Tracks which station language is selected and filters the global station list by it. The
 * languages array holds one Option per language, and at most one of them is selected after
 * applyLanguage runs. applyLanguage also paints each attached button with its orange (active) or
 * gray (inactive) background. The buttons stay null until setLanguageButtons is called, which then
 * repaints them for the current selection. getStations builds a new list on each call, switching
 * the language first if needed.
 */
package ru.garbedor.andrey;

import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StationManager {
    /**
     * Labels double as keys for getLanguageButton and the background lookups. An unknown label
     * maps to a null button and background 0.
     */
    private Option[] languages = new Option[]{
            new Option("ru"),
            new Option("sr"),
            new Option("en"),
            new Option("ro"),
            new Option("el"),
            new Option("myradio")
    };
    private ImageButton ruButton;
    private ImageButton srButton;
    private ImageButton roButton;
    private ImageButton elButton;
    private ImageButton enButton;

    private ImageButton myradioButton;
    private List<Station> stations;

    StationManager(String language)
    {
        // A null language defaults to ru, and applyLanguage also maps an empty string to ru.
        if (language != null) applyLanguage(language);
            else applyLanguage("ru");
    }

    private ImageButton getLanguageButton(final String language)
    {
        switch(language)
        {
            case "ru": return ruButton;
            case "sr": return srButton;
            case "el": return elButton;
            case "ro": return roButton;
            case "en": return enButton;
            case "myradio": return myradioButton;

            default: return null;
        }
    }

    /**
     * Returns false for a label that is not in the array.
     */
    private boolean isLanguageEnabled(String language)
    {
        for(Option lang: languages)
        {
            if (lang.label.equals(language)) return lang.selected;
        }

        return false;
    }

    private int getActiveBackground(String language)
    {
        switch(language)
        {
            case "ru": return R.drawable.button_style_lang_ru_orange;
            case "sr": return R.drawable.button_style_lang_sr_orange;
            case "el": return R.drawable.button_style_lang_el_orange;
            case "ro": return R.drawable.button_style_lang_ro_orange;
            case "en": return R.drawable.button_style_lang_en_orange;
            case "myradio": return R.drawable.button_style_lang_myradio_orange;

            default: return 0;
        }
    }

    private int getInactiveBackground(String language)
    {
        switch(language)
        {
            case "ru": return R.drawable.button_style_lang_ru_gray;
            case "sr": return R.drawable.button_style_lang_sr_gray;
            case "el": return R.drawable.button_style_lang_el_gray;
            case "ro": return R.drawable.button_style_lang_ro_gray;
            case "en": return R.drawable.button_style_lang_en_gray;
            case "myradio": return R.drawable.button_style_lang_myradio_gray;

            default: return 0;
        }
    }

    private void applyLanguage(String language)
    {
        // Example: applyLanguage with sr marks only sr as selected, paints its button orange and
        // paints the other five gray. A label not in the array deselects all of them, so
        // getSelectedLanguage then returns an empty string.
        if (language == null || language.length() == 0) language= "ru";

        for(int i= 0; i< languages.length; i++)
        {
            if (languages[i].label.equals(language))
            {
                languages[i].selected= true;

                ImageButton b= getLanguageButton(languages[i].label);
                if (b != null) b.setBackgroundResource(getActiveBackground(languages[i].label));
            }
            else
            {
                languages[i].selected= false;

                ImageButton b= getLanguageButton(languages[i].label);
                if (b != null) b.setBackgroundResource(getInactiveBackground(languages[i].label));
            }
        }
    }

    void setLanguageButtons(ImageButton ru, ImageButton sr, ImageButton ro, ImageButton el, ImageButton en, ImageButton myradio)
    {
        ruButton= ru;
        srButton= sr;
        roButton= ro;
        elButton= el;
        enButton= en;
        myradioButton= myradio;

        // Re-applying the current selection paints the newly attached buttons. Before this call,
        // the button fields are null and applyLanguage skips them.
        applyLanguage(getSelectedLanguage());
    }

    /**
     * Returns the first selected label, or an empty string when none is selected.
     */
    public String getSelectedLanguage()
    {
        for(Option language: languages)
        {
            if (language.selected) return language.label;
        }

        return "";
    }

    /**
     * Switches the selection if the requested language is not already active. It then returns a
     * fresh list of the MainActivity.stations entries whose language is selected, kept in their
     * original order. A null global list gives an empty list, and the result also replaces the
     * stations field.
     */
    List<Station> getStations(String language)
    {
        if (!isLanguageEnabled(language)) applyLanguage(language);

        stations= new ArrayList<Station>();

        if (MainActivity.stations != null) {
            int size = MainActivity.stations.size();
            for (int i = 0; i < size; i++) {
                Station station = MainActivity.stations.get(i);

                if (isLanguageEnabled(station.language)) stations.add(station);
            }
        }

        return stations;
    }

    List<Station> getStations()
    {
        return getStations(getSelectedLanguage());
    }

    // Sorts names that don't start with a Cyrillic letter after the Cyrillic ones.
    public static class NameComparator implements Comparator<Station>
    {
        @Override
        public int compare(Station left, Station right) {
            // Names must be non-empty, since charAt(0) is read. A name whose first char is below
            // U+0410 gets the prefix U+0450, which places it after names starting with characters
            // from U+0410 up to U+044F, the Cyrillic range. Example: Europa is compared as U+0450
            // followed by Europa, so it sorts after a name starting with the Cyrillic capital A.
            char c1= left.name.charAt(0);
            char c2= right.name.charAt(0);
            String n1= left.name; if (c1 < '\u0410') n1= "\u0450" + n1;
            String n2= right.name; if (c2 < '\u0410') n2= "\u0450" + n2;
            return n1.compareTo(n2);
        }
    }

    public static class RankComparator implements Comparator<Station>
    {
        @Override
        public int compare(Station left, Station right)
        {
            // The arguments are reversed so higher priority comes first. Both priorities must be
            // non-null.
            return right.priority.compareTo(left.priority);
        }
    }
}
