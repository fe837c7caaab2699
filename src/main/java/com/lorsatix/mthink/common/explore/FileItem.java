/*
 * Describes one file for a browser list: a FileEntry whose type code is fixed at 1, a comparator
 * that orders items by name, and a Parcelable form of the item.
 */
package com.lorsatix.mthink.common.explore;

import android.os.Parcel;
import android.os.Parcelable;

import browser.FileEntry;

import java.io.File;
import java.util.Comparator;

/**
 * Only name, size and path survive parcelling; file, mediaType, selected and cacheKey come
 * back as defaults.
 */
public class FileItem implements FileEntry, Parcelable, Comparator<FileItem> {
    public File file = null;            // 檔案
    public String name = null;          // 檔名
    public long size = 0L;              // 檔案大小(位元組)
    public int mediaType = 0;           // 媒體類型代碼
    public boolean selected = false;    // 是否已選取
    public String path = null;          // 檔案路徑
    public String cacheKey = null;      // 縮圖快取鍵

    public FileItem() {
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int compare(FileItem fileItem1, FileItem fileItem2) {
        // A null item is compared as an empty name, so it sorts before any item with a non-empty
        // name.
        return (fileItem1 != null ? fileItem1.name : "").compareTo((fileItem2 != null ? fileItem2.name : ""));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The reading constructor below must consume these three values in this same order, so a
        // change here needs the same change there.
        parcel.writeString(this.name);
        parcel.writeLong(this.size);
        parcel.writeString(this.path);
    }

    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel parcel) {
            return new FileItem(parcel);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    public FileItem(Parcel parcel) {
        this.name = parcel.readString();
        this.size = parcel.readLong();
        this.path = parcel.readString();
    }

}
