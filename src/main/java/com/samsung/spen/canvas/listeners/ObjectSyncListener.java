/*
 * Keeps the owning view's historyManager in step with canvas object events and reports each result
 * to settingsListener, and to selectListener when items are reordered. The object callbacks act
 * only while pointerEnabled is true and historyManager is set. They map an object to a LibraryItem
 * by its id, where a negative id means no item is linked yet. The clear callback checks only
 * historyManager, and the stroke check also needs historyEnabled. ObjectConverter converts objects
 * to items and copies object state into them.
 */
package com.samsung.spen.canvas.listeners;

import com.samsung.sdraw.CanvasObject;
import com.samsung.sdraw.ImageData;
import com.samsung.sdraw.ObjectListener;
import com.samsung.sdraw.StrokeData;

import unnamed.ImageLibraryItem;
import unnamed.LibraryItem;

final class ObjectSyncListener implements ObjectListener
{
    ObjectSyncListener(SpenCanvasView view)
    {
        owner = view;
    }

    @Override
    public final void a(CanvasObject object, boolean created, boolean selected)
    {
        // The result of this lookup is not used further
        if (owner.getStrokeHandler() != null && object instanceof StrokeData)
            owner.getStrokeHandler();

        // This guard comes before the id is read, so a new object keeps its negative id while
        // pointer handling is off or no history manager is set.
        if (!owner.pointerEnabled || owner.historyManager == null)
            return;

        LibraryItem result;
        int id = object.getObjectId();
        if (id < 0)
        {
            // This is a new item
            result = ObjectConverter.convertObject(object);
            if (result == null)
                return;
            // The index the manager reports becomes the object's id. For example, an index of 4
            // gives setObjectId(4), and later callbacks use getItem(4). A negative index returns
            // early, so the object stays unlinked and no listener is told.
            int nextId = owner.historyManager.indexOf(result);
            if (nextId < 0)
                return;
            object.setObjectId(nextId);

            // Image objects take their fill image path from the item's library key, with null as
            // the fallback when the item has no such value.
            if (object instanceof ImageData)
            {
                ImageData pictureObject = (ImageData) object;
                pictureObject.fillImagePath = result.getString("SAMM___LIBRARY___FILL___IMAGE___PATH___KEY", null);
            }
        }
        else
        {
            result = owner.historyManager.getItem(id);
            if (result == null)
                return;

            // Of the four created/selected combinations, three refresh the item; created and
            // selected together return without any update or notification.
            if (created && !selected)
            {
                owner.historyManager.updateItem(result, true);
            }
            else if (!created && selected)
            {
                owner.historyManager.updateItem(result, true);
            }
            else if (!created && !selected)
            {
                // Only when neither flag is set is an image object's state copied into the item
                // first; a failed copy means no update and no callback.
                if (object instanceof ImageData)
                {
                    if (!ObjectConverter.copyObject(object, result))
                        return;
                    ImageData pictureObject = (ImageData) object;
                    pictureObject.fillImagePath = result.getString("SAMM___LIBRARY___FILL___IMAGE___PATH___KEY", null);
                }
                owner.historyManager.updateItem(result, true);
            }
            else
                return;
        }

        // Reached both for a newly linked item and for a refreshed one, so the listener receives
        // both cases through onItemUpdated.
        if (owner.settingsListener != null)
            owner.settingsListener.onItemUpdated(result, created, selected);
    }

    @Override
    public final void a(CanvasObject object, boolean created, boolean selected, boolean sprite)
    {
        if (!owner.pointerEnabled || owner.historyManager == null)
            return;

        LibraryItem result;
        int id = object.getObjectId();
        if (id < 0)
            return;

        result = owner.historyManager.getItem(id);
        if (result == null)
            return;

        if (created && !selected)
        {
            owner.historyManager.updateItem(result, false);
        }
        else if (!created && selected)
        {
            owner.historyManager.updateItem(result, false);
        }
        else if (!created && !selected)
        {
            owner.historyManager.updateItem(result, false);
        }
        else
            return;

        // With sprite set, the item is also removed from the history manager after the update, and
        // the listener is told only if the removal succeeds; without sprite it is told at once.
        if (!sprite || owner.historyManager.removeItem(result))
        {
            if (owner.settingsListener != null)
                owner.settingsListener.onItemAddedChecked(result, created, selected, sprite);
        }
    }

    @Override
    public final void b(CanvasObject object, boolean created, boolean selected)
    {
        if (!owner.pointerEnabled || owner.historyManager == null)
            return;

        LibraryItem result;
        int id = object.getObjectId();
        if (id < 0)
            return;

        result = owner.historyManager.getItem(id);
        if (result == null)
            return;

        if (!ObjectConverter.copyObject(object, result))
            return;

        if (owner.settingsListener != null)
            owner.settingsListener.onItemAdded(result, created, selected);
    }

    @Override
    public final void a(CanvasObject object, boolean targetBack)
    {
        if (!owner.pointerEnabled || owner.historyManager == null)
            return;

        LibraryItem result;
        int id = object.getObjectId();
        if (id < 0)
            return;

        result = owner.historyManager.getItem(id);
        if (result == null)
            return;

        result = owner.historyManager.insertItem(result, targetBack);

        if (owner.settingsListener != null)
            owner.settingsListener.onItemInserted(result, targetBack);

        if (owner.selectListener != null)
            owner.selectListener.onItemChanged(result, targetBack);
    }

    @Override
    public final void a(boolean cleared)
    {
        if (owner.historyManager == null)
            return;

        if (cleared)
            owner.historyManager.clear();
        else
            owner.historyManager.refresh();

        if (owner.settingsListener != null)
            owner.settingsListener.onLibraryToggled(cleared);
    }

    @Override
    public final boolean a(StrokeData stroke)
    {
        if (!owner.pointerEnabled)
            return false;

        if (owner.historyManager == null)
            return false;

        if (!owner.historyEnabled)
            return false;

        // The stroke is converted afresh; this neither links it to the history manager nor sets
        // its id.
        LibraryItem result = ObjectConverter.convertObject(stroke);
        if (result == null)
            return false;

        if (!(result instanceof ImageLibraryItem))
            return false;
        return owner.settingsListener != null && owner.settingsListener.canFillWithImage((ImageLibraryItem) result);
    }

    private SpenCanvasView owner;
}
