/*
 * Builds strings of the form Name{key=value, value} from calls chained on one helper. Each added
 * value becomes a holder appended to a singly linked list. The list starts at a fixed empty head
 * node and grows through a tail pointer. toString walks the list from the node after the head, so
 * entries print in the order they were added and repeated names are all printed.
 */
package com.google.common.base;

public final class Objects$ToStringHelper
{
  private final String a;
  /**
   * The head never holds data and is skipped when printing; the tail starts at the head, so the
   * first append links directly after it.
   */
  private Objects$ToStringHelper$ValueHolder b = new Objects$ToStringHelper$ValueHolder((byte)0);
  private boolean d = false;
  private Objects$ToStringHelper$ValueHolder c = this.b;

  Objects$ToStringHelper(String paramString, byte paramByte)
  {
    this(paramString);
  }

  private Objects$ToStringHelper(String paramString)
  {
    // A null class name is rejected here through Preconditions.checkNotNull.
    this.a = ((String)Preconditions.checkNotNull(paramString));
  }

  public final Objects$ToStringHelper a(String paramString, Object paramObject)
  {
    return b(paramString, paramObject);
  }

  public final Objects$ToStringHelper a(String paramString, int paramInt)
  {
    // Numbers are turned into strings when they are added, not when the helper is printed.
    return b(paramString, String.valueOf(paramInt));
  }

  public final Objects$ToStringHelper a(String paramString, long paramLong)
  {
    return b(paramString, String.valueOf(paramLong));
  }

  /**
   * A value added without a name keeps a null name, so toString prints only the value for it.
   */
  public final Objects$ToStringHelper a(Object paramObject)
  {
    a().b = paramObject;
    return this;
  }

  private Objects$ToStringHelper$ValueHolder a()
  {
    Objects$ToStringHelper$ValueHolder localValueHolder = new Objects$ToStringHelper$ValueHolder((byte)0);
    // The new node is linked after the current tail before the tail moves to it; in the other
    // order the node would never join the list.
    this.c.c = localValueHolder;
    this.c = localValueHolder;
    return localValueHolder;
  }

  private Objects$ToStringHelper b(String paramString, Object paramObject)
  {
    Objects$ToStringHelper$ValueHolder localValueHolder = a();
    localValueHolder.b = paramObject;
    // Names given through the named overloads must be non-null.
    localValueHolder.a = ((String)Preconditions.checkNotNull(paramString));
    return this;
  }

  @Override
  public final String toString()
  {
    String str = "";
    // For a helper named Point, with x=1 added and then an unnamed 7, the result is Point{x=1, 7}.
    StringBuilder localStringBuilder = new StringBuilder(32).append(this.a).append('{');
    for (Objects$ToStringHelper$ValueHolder localValueHolder = this.b.c; localValueHolder != null; localValueHolder = localValueHolder.c)
    {
      localStringBuilder.append(str);
      // The separator is empty before the first entry and a comma with a space before every later
      // one.
      str = ", ";
      if (localValueHolder.a != null)
        localStringBuilder.append(localValueHolder.a).append('=');
      // A null value is printed as the text null by StringBuilder.
      localStringBuilder.append(localValueHolder.b);
    }
    return localStringBuilder.append('}').toString();
  }
}
