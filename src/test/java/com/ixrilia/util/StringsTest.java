/*
 * Checks the string table: lookup by id with placeholder substitution, null for an unknown id, and
 * that setLocale accepts only a locale with a resource, including one read as UTF-16.
 */
package com.ixrilia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StringsTest {
  @Test
  public void stringsAreFoundByIdWithTheirSubstitutions() {
    assertEquals("Connecting to X...", Strings.getStrings().get(10, new String[] {"X"}));
    assertEquals("Controller", Strings.getStrings().get(0));
    assertEquals(null, Strings.getStrings().get(999));
  }

  @Test
  public void onlyALocaleWithAResourceCanBeSet() {
    Strings strings = Strings.getStrings();
    try {
      strings.setLocale("xx-XX");
      // Reached only if setLocale accepted a locale that has no resource.
      fail();
    } catch (IllegalArgumentException expected) {
    }
    // a resource in UTF-16, whose bytes hold zeros, is read whole
    Strings.setResourceEncoding("UTF-16");
    strings.setLocale("te-ST");
    assertEquals("Third", strings.get(2));
    // Clears the encoding again before en-US is loaded, since the en-US lookup below expects it
    // unset.
    Strings.setResourceEncoding(null);

    strings.setLocale("en-US");
    assertEquals("en-US", strings.getLocale());
    assertEquals("Connected to X.", strings.get(11, new String[] {"X"}));
  }
}
