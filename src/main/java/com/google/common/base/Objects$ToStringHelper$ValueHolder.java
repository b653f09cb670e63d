/*
 * Linked-list node holding an optional name, its value and the next node.
 */
package com.google.common.base;

final class Objects$ToStringHelper$ValueHolder
{
  String a;
  Object b;
  Objects$ToStringHelper$ValueHolder c;

  private Objects$ToStringHelper$ValueHolder()
  {
  }

  Objects$ToStringHelper$ValueHolder(byte paramByte)
  {
    this();
  }
}
