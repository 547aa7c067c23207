package com.samsung.android.camera.core2.maker;

import android.util.SparseArray;

import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Collects what one multi-picture sequence brings in on separate streams: its main pictures, all
 * of one format, and the items of each extra list (depth, RAW, ...) that have to be in before the
 * last main picture may be processed, since the processing takes them with that picture. The
 * other main pictures can be processed as they come.
 */
class BasketCollector {
    private static final CLog.Tag TAG = new CLog.Tag(BasketCollector.class.getSimpleName());

    private final ItemList mMainItemList;
    private final SparseArray<ItemList> mExtraItemLists = new SparseArray<>();
    private int mPolledMainItemCount;

    BasketCollector(int imageFormat, int count) {
        mMainItemList = new ItemList(imageFormat, count);
    }

    /**
     * An extra list of count items of the format, at the index; a count of 0 waits for none.
     */
    BasketCollector addItemList(int index, int imageFormat, int count) {
        mExtraItemLists.put(index, new ItemList(imageFormat, count));
        return this;
    }

    /**
     * @return false when no list of the item's format has room for it
     */
    synchronized boolean addItem(ImageBuffer item) {
        int format = item.getImageInfo().getFormat();
        if (mMainItemList.offer(format, item)) {
            return true;
        }
        for (int i = 0; i < mExtraItemLists.size(); i++) {
            if (mExtraItemLists.valueAt(i).offer(format, item)) {
                return true;
            }
        }
        CLog.w(TAG, "addItem - no room for format 0x%x in %s", format, this);
        return false;
    }

    boolean isMainItem(ImageBuffer item) {
        return item.getImageInfo().getFormat() == mMainItemList.mImageFormat;
    }

    /**
     * The main pictures collected and not yet handed out that may be processed now, in the order
     * they came: the last one only once every extra list is full.
     */
    synchronized List<ImageBuffer> pollReadyItems() {
        List<ImageBuffer> readyItems = new ArrayList<>();
        int readyCount = isExtraItemListsFull()
                ? mMainItemList.mItems.size() : Math.min(mMainItemList.mItems.size(), mMainItemList.mCount - 1);
        while (mPolledMainItemCount < readyCount) {
            readyItems.add(mMainItemList.mItems.get(mPolledMainItemCount++));
        }
        return readyItems;
    }

    /**
     * True once every list is full and every main picture has been handed out.
     */
    synchronized boolean isDone() {
        return mPolledMainItemCount == mMainItemList.mCount && isExtraItemListsFull();
    }

    private boolean isExtraItemListsFull() {
        for (int i = 0; i < mExtraItemLists.size(); i++) {
            if (!mExtraItemLists.valueAt(i).isFull()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized String toString() {
        StringBuilder extraItemLists = new StringBuilder();
        for (int i = 0; i < mExtraItemLists.size(); i++) {
            extraItemLists.append(String.format(Locale.UK, " [%d] %s", mExtraItemLists.keyAt(i), mExtraItemLists.valueAt(i)));
        }
        return String.format(Locale.UK, "BasketCollector(main %s, polled %d,%s)", mMainItemList, mPolledMainItemCount,
                extraItemLists);
    }

    private static class ItemList {
        private final int mImageFormat;
        private final int mCount;
        private final List<ImageBuffer> mItems = new ArrayList<>();

        private ItemList(int imageFormat, int count) {
            mImageFormat = imageFormat;
            mCount = count;
        }

        private boolean offer(int format, ImageBuffer item) {
            if (format != mImageFormat || isFull()) {
                return false;
            }
            mItems.add(item);
            return true;
        }

        private boolean isFull() {
            return mItems.size() >= mCount;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "format 0x%x %d/%d", mImageFormat, mItems.size(), mCount);
        }
    }
}
