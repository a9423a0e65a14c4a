/*
 * Holds two values set only through the factory, and compares and hashes them by both components,
 * with null allowed in either slot.
 */
package app.util;

import java.io.Serializable;

/**
 * An object holding a 2-tuple of objects.
 */
public class Pair<A, B> implements Serializable {
  private A a;
  private B b;

  private Pair(A a, B b) {
    this.a = a;
    this.b = b;
  }

  public static <A, B> Pair<A, B> of(A a, B b) {
    return new Pair<A, B>(a, b);
  }

  public A getFirst() {
    return a;
  }

  public B getSecond() {
    return b;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Generic types are erased, so any two Pairs with equal components are equal whatever their
    // type arguments.
    if (!(obj instanceof Pair)) return false;
    Pair other = (Pair) obj;
    if (a == null) {
      if (other.a != null) return false;
    } else if (!a.equals(other.a)) return false;
    if (b == null) {
      if (other.b != null) return false;
    } else if (!b.equals(other.b)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Matches equals: a pair of two nulls hashes to 31 * (31 * 1 + 0) + 0 = 961.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((a == null) ? 0 : a.hashCode());
    result = prime * result + ((b == null) ? 0 : b.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return String.format("Pair [u=%s, v=%s]", a, b);
  }
}
