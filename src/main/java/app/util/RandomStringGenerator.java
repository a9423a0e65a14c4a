/*
 * Builds random strings by drawing each character uniformly from one of the fixed alphabets, using
 * one Random shared by every generator.
 */
package app.util;

import java.util.Random;

/**
 * Class to generate random strings.
 */
public class RandomStringGenerator {

  private Alphabet alphabet;

  private static Random random = new Random();

  public RandomStringGenerator(Alphabet alphabet) {
    this.alphabet = alphabet;
  }

  public String generate(int length) {
    // A negative length makes this constructor throw, and zero yields an empty string.
    StringBuilder sb = new StringBuilder(length);
    int alphabetLength = alphabet.getChars().length();
    for (int i = 0; i < length; i++) {
      // nextInt returns 0 to alphabetLength - 1, so for DIGITS r falls in 0..9 and always indexes
      // a valid character.
      int r = random.nextInt(alphabetLength);
      char selected = alphabet.getChars().charAt(r);
      sb.append(selected);
    }
    return sb.toString();
  }

  public static enum Alphabet {
    ALPHANUMERIC("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"),
    WITH_SPECIAL("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()_+=-"),
    NO_AMBIGIOUS("23456789abcdefghikmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTVWXYZ"),
    DIGITS("0123456789");

    private String chars;

    private Alphabet(String chars) {
      this.chars = chars;
    }

    public String getChars() {
      return chars;
    }
  }

  /**
   * Creates a throwaway generator per call, and the shared static Random still supplies the
   * randomness.
   */
  public static String randomString(Alphabet alphabet, int length) {
    RandomStringGenerator generator = new RandomStringGenerator(alphabet);
    return generator.generate(length);
  }
}
