/*
 * Static helpers for null-tolerant equality, hashing several values, picking the first non-null
 * value, and starting a toString helper named after a class's short name.
 */
package com.google.common.base;

import com.google.common.annotations.GwtCompatible;

import java.util.Arrays;

@GwtCompatible
public final class Objects
{
  private Objects()
  {
  }

  public static boolean a(Object paramObject1, Object paramObject2)
  {
    // True when both are the same reference, which covers both being null; otherwise the first
    // must be non-null and its equals decides.
    return (paramObject1 == paramObject2) || ((paramObject1 != null) && (paramObject1.equals(paramObject2)));
  }

  public static int a(Object... paramArrayOfObject)
  {
    // Order matters, null elements hash as 0, and a null array also gives 0.
    return Arrays.hashCode(paramArrayOfObject);
  }

  public static Object b(Object paramObject1, Object paramObject2)
  {
    // Returns the first value when it is non-null, else the second, which checkNotNull rejects if
    // it is also null.
    return paramObject1 == null ? Preconditions.checkNotNull(paramObject2) : paramObject1;
  }

  public static Objects$ToStringHelper a(Object paramObject)
  {
    // Uses the runtime class, so a subclass instance is named after the subclass; a null object
    // throws NullPointerException from getClass.
    return new Objects$ToStringHelper(b(paramObject.getClass()), (byte)0);
  }

  public static Objects$ToStringHelper a(Class paramClass)
  {
    return new Objects$ToStringHelper(b(paramClass), (byte)0);
  }

  // Drops anonymous class numbers and everything up to the last '$' or '.'
  private static String b(Class paramClass)
  {
    // For a.b.Foo$1$Bar the number is removed, giving a.b.Foo$$Bar, and the name becomes Bar;
    // a.b.Foo has no '$' and gives Foo.
    String str = paramClass.getName().replaceAll("\\$[0-9]+", "\\$");
    int i = str.lastIndexOf('$');
    if (i == -1)
      i = str.lastIndexOf('.');
    i++;
    return str.substring(i);
  }
}
