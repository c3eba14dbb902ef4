package com.ixrilia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Strings class handles arrays of strings with templates. It loads the 
 * strings and templates from resource file.
 */
public final class Strings {

    private static final int BUFFER_CAPACITY_INCREMENT = 512;
    private static final char CARRIAGE_RETURN_CHAR = '\r';
    private static final String DEFAULT_LOCALE_NAME = "en-US";
    private static final char ESCAPE_CHAR = '\\';
    private static final int INITIAL_BYTE_BUFFER_SIZE = 1024;
    private static final char LINE_FEED_CHAR = '\n';
    private static final String LOCALE_RESOURCE_FILE_EXTENSION = ".txt";
    private static final String LOCALE_RESOURCE_FILE_PREFIX = "/zc-";
    private static final char VARIABLE_CHAR = '%';

    private static Strings instance = null;

    private static String resourceName = null;
    private static String resourceEncoding = null;


    /**
     * @param locale The name of the locale
     * @return The name of the locale's resource
     */
    private static String localeToResource(String locale) {
        return LOCALE_RESOURCE_FILE_PREFIX + locale 
                + LOCALE_RESOURCE_FILE_EXTENSION;
    }

    /**
     * contructor
     * @param data The array of strings 
     */
    private Strings(String[] data) {
        values = data;
    }

    /**
     * @param resourceName The name of the resource
     * @return The Strings object created from the resource
     * @throw IOException if the specified resource could not be found
     */
    private static Strings createFromResource(String resourceName) throws IOException {
        // The encoding is read from the static field at load time, so setResourceEncoding must run
        // before the first load or reload to take effect.
        return createFromString(readResourceFully(resourceName, resourceEncoding));
    }

    /**
     * Creates a new Strings object from a String with one entry per line
     * @param string The String to parse
     * @return The new Strings object
     */
    private static Strings createFromString(String string) {
        return new Strings(parseStrings(string, 0, 0));
    }

    /**
     * Creates a Strings object loaded from the current resource, or from the
     * default locale's resource if none is set
     *
     * @return A new strings object 
     */
    private static Strings createNewStrings() {
        String resource;

        resource = getResourceName();
        if (resource == null) {
            // With no resource set, "en-US" gives "/zc-en-US.txt".
            resource = localeToResource(DEFAULT_LOCALE_NAME).replace('_', '-');
        }

        try {
            return createFromResource(resource);
        } 
        catch (IOException e) {
            // A missing resource becomes an unchecked exception, so getStrings and reload callers
            // get no checked error.
            throw new RuntimeException();
        }
    }

    /**
     * Parses a string of lines to generate the array the strings; empty lines are skipped
     * @param string The string to parse
     * @param position The position in the string to parse
     * @param entries The entry count 
     * @return The parsed entries of strings 
     */
    private static final String[] parseStrings(String string, int position, int entries) {

        // Past the end the array is allocated at the final entry count; each recursion level then
        // fills its own slot on the way back.
        if (position >= string.length()) {
            return new String[entries];
        }

        int i = 0;
        char ch = 0;

        // Scans to the next line feed; ch keeps the last character before it so a trailing
        // carriage return can be dropped.
        while (i + position < string.length()) {
            char next = string.charAt(i + position);
            if (next == LINE_FEED_CHAR)
                break;
            ch = next;
            i++;
        }

        int length = i;
        if (ch == CARRIAGE_RETURN_CHAR) 
            --length;

        // Empty lines, or lines holding only "\r", add no entry, so string ids count only
        // non-empty lines.
        boolean hasEntry = (length > 0);
        if (hasEntry) 
            entries++;

        // One recursion level per line, so the call depth grows with the number of lines in the
        // resource.
        String[] result = parseStrings(string, position + i + 1, entries);

        if (hasEntry) {
            // The entry's slot is the count before this line was added: the third non-empty line
            // goes to index 2.
            entries--;
            result[entries] = string.substring(position, position + length).intern();
        }

        return result;
    }

    /**
     * Reads a stream of bytes fully before converting it to a string
     *
     * @param is The input stream 
     * @param encoding The code encoding 
     * @return The string generated from the stream 
     * @throw IOException if unable to read data from input stream
     */

    private static String readInputStreamFully(InputStream is, String encoding) throws IOException {
        byte[] b = new byte[INITIAL_BYTE_BUFFER_SIZE];
        byte[] c;
        int len = 0;
        int ch = 0;

        // Reads to end of stream; zero bytes, as in UTF-16, are data.
        while ((ch = is.read()) >= 0) {
            if (len >= b.length) {
                // The buffer grows by 512 bytes at a time: 1024, 1536, 2048 and so on.
                c = new byte[b.length + BUFFER_CAPACITY_INCREMENT];
                System.arraycopy(b, 0, c, 0, b.length);
                b = c;
            }
            b[len++] = (byte) ch;
        }

        is.close();

        if (encoding == null) {
            // A null encoding decodes with the platform default charset.
            return new String(b, 0, len);
        } 
        else {
            return new String(b, 0, len, encoding);
        }
    }

    /**
     * @param resourceName The name of the resource 
     * @param encodingType The code encoding
     * @return The string generated from the resource 
     * @throw IOException
     */
    private static String readResourceFully(String resourceName, String encodingType)
    throws IOException {

        InputStream is;
        String s;

        is = Strings.class.getResourceAsStream(resourceName);

        if (is == null) {
            throw new IOException();
        }

        s = readInputStreamFully(is, encodingType);

        try {
            is.close();
        } 
        catch (IOException e) {
        }

        return s;
    }

    /**
     * Sets the encoding of the resource to use
     * @param encoding The resource code encoding 
     */
    public static void setResourceEncoding(String encoding) {
        resourceEncoding = encoding;
    }

    /**
     * Sets the name of the resource to use
     * @param name The name of the resource 
     */
    public static void setResourceName(String name) {
        resourceName = name;
    }

    /**
     * Returns the encoding used during retrieving resource
     * @return The code encoding for the resource 
     */
    public static String getResourceEncoding() {
        return resourceEncoding;
    }

    /**
     * Returns the name of the resource in use
     * @return Name of the resource 
     */
    public static String getResourceName() {
        return resourceName;
    }

    /**
     * Returns the Strings object representing current set of strings
     * @return The Strings instance
     */
    public static Strings getStrings() {
        if (instance == null) {
            instance = createNewStrings();
        }

        return instance;
    }

    /* The string array for the locale */
    private String[] values;

    /**
     * Returns the identified string using the identifier specified for the locale
     * @param id The string identifier
     * @return The specified string or null if not found 
     */
    public String get(int id) {
        return get(id, (Object[]) null);
    }

    /**
     * Return the specified string using the identifier, populating it with
     * substitutions. 
     *
     * @param id The string identifier 
     * @param substitutions The strings to substitute into the string
     * @return A copy of the string with substitutions
     */
    public String get(int id, int[] substitutions) {
        // Converts the substitutions to standard objects.
        Object[] substitutionObjects;
        if (substitutions != null) {
            substitutionObjects = new Object[substitutions.length];

            for (int i = 0; i < substitutions.length; ++i) {
                substitutionObjects[i] = Integer.valueOf(substitutions[i]);
            }
        } 
        else {
            substitutionObjects = null;
        }

        return get(id, substitutionObjects);
    }

    /**
     * Returns the specified string using the identifier, populating it with
     * substitutions. 
     * 
     * @param id The string identifier 
     * @param substitutions The strings to substitute into the string
     * @return The resulting string 
     */
    public String get(int id, Object[] substitutions) {
        // Ids that are negative, past the end or mapped to null give null.
        if (id >= 0) { 
            if (id < values.length) {
                String value = values[id];
                if (value != null) {
                    /* Iterate the string, resolving escapes and %n variables into the result buffer */
                    StringBuffer result = new StringBuffer();

                    for (int i = 0; i < value.length(); ++i) {
                        char ch = value.charAt(i);
                        if (ch == ESCAPE_CHAR) {
                            // A backslash makes the next character literal, such as "\%". A
                            // trailing backslash throws StringIndexOutOfBoundsException.
                            ch = value.charAt(++i);
                        }
                        else if (ch == VARIABLE_CHAR) {
                            StringBuffer variable = new StringBuffer();
                            // Digits after '%' form the substitution index; i moves past them so
                            // the loop carries on after the number. "%12" uses substitutions[12].
                            for (int j = i + 1; j < value.length(); ++j) {
                                char vch = value.charAt(j);
                                if (Character.isDigit(vch)) {
                                    variable.append(vch);
                                    i++;
                                }
                                else {
                                    break;
                                }
                            }

                            // A '%' with no digits after it gives an empty string here and throws
                            // NumberFormatException.
                            int variableIndex = Integer.parseInt(variable.toString());
                            if (substitutions == null) {
                                throw new ArrayIndexOutOfBoundsException();
                            }
                            else {
                                result.append(substitutions[variableIndex]);
                            }
                            continue;
                        }
                        result.append(ch);
                    }

                    return result.toString();
                }
            }
        }

        return null;
    }

    /**
     * @return The identifier of the locale
     */
    public String getLocale() {
        String locale;
        String resource;

        resource = getResourceName();
        if (resource == null) {
            locale = DEFAULT_LOCALE_NAME;
        }
        else {
            // Strips "/zc-" and ".txt", so "/zc-fr-FR.txt" gives "fr-FR"; a name without that
            // shape gives a wrong substring or throws.
            locale = resource.substring(LOCALE_RESOURCE_FILE_PREFIX.length(), resource.length() - LOCALE_RESOURCE_FILE_EXTENSION.length());
        }

        return locale;
    }

    /**
     * @param locale The name of the locale to check
     * @return True if specified locale is available
     */
    public boolean isLocaleAvailable(String locale) {
        return Strings.class.getResource(localeToResource(locale)) != null;
    }

    /**
     * Reloads the current locale's strings from the currently loaded resource
     */
    public void reload() {
        // Replaces the values of this instance, so references held to the singleton see the new
        // strings.
        values = createNewStrings().values;
    }

    /**
     * Sets the locale to the locale specified
     *
     * @param locale The name of the locale to set
     * @throw IllegalArgumentException if locale is not available
     */
    public void setLocale(String locale) {
        if (!this.isLocaleAvailable(locale))
            throw new IllegalArgumentException();

        // The resource name is static, so this changes what every later createNewStrings call
        // loads.
        setResourceName(localeToResource(locale));
        this.reload();
    }

}
