package com.ixrilia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringsTest {
  @Test
  public void stringsAreFoundByIdWithTheirSubstitutions() {
    assertEquals("Connecting to X...", Strings.getStrings().get(10, new String[] {"X"}));
    assertEquals("Controller", Strings.getStrings().get(0));
    assertEquals(null, Strings.getStrings().get(999));
  }

  @Test(expected = IllegalArgumentException.class)
  public void aLocaleWithNoResourceCannotBeSet() {
    Strings.getStrings().setLocale("xx-XX");
  }
}
