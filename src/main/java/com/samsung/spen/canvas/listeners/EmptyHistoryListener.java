/*
 * Item list that holds nothing. Lookups give null or -1, insert and remove report no change, and
 * clear, refresh and update do nothing. The view argument is ignored. SpenCanvasView uses it as
 * the default historyManager, so syncObjects stops at the first object until a real list is set.
 */
package com.samsung.spen.canvas.listeners;

import unnamed.ItemList;
import unnamed.LibraryItem;

final class EmptyHistoryListener
  implements ItemList
{
  EmptyHistoryListener(SpenCanvasView paramSpenCanvasView)
  {
  }

  @Override
  public final void clear()
  {
  }

  @Override
  public final LibraryItem getItem(int paramInt)
  {
    return null;
  }

  @Override
  public final int indexOf(LibraryItem paramLibraryItem)
  {
    return -1;
  }

  @Override
  public final LibraryItem insertItem(LibraryItem paramLibraryItem, boolean paramBoolean)
  {
    return null;
  }

  @Override
  public final boolean removeItem(LibraryItem paramLibraryItem)
  {
    return false;
  }

  @Override
  public final void refresh()
  {
  }

  @Override
  public final void updateItem(LibraryItem paramLibraryItem, boolean paramBoolean)
  {
  }
}
