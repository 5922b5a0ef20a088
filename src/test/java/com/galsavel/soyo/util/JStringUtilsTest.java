/*
 * Checks that isEmpty holds only for null and zero-length strings while isBlank also holds for
 * whitespace-only ones, and samples the isNotEmpty and isNotBlank forms.
 */
package com.galsavel.soyo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JStringUtilsTest {

	@Test
	public void emptyIsNullOrNoCharactersWhileBlankAlsoCoversWhiteSpace() {
		assertTrue(JStringUtils.isEmpty(null) && JStringUtils.isEmpty(""));
		assertFalse(JStringUtils.isEmpty(" \t"));
		assertTrue(JStringUtils.isBlank(null) && JStringUtils.isBlank("") && JStringUtils.isBlank(" \t\n"));
		assertFalse(JStringUtils.isBlank(" a "));
		assertTrue(JStringUtils.isNotEmpty(" ") && JStringUtils.isNotBlank("收藏"));
	}
}
