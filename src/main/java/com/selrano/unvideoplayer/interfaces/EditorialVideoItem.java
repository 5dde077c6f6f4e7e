/*
 * An on-demand video with an MCP id, a DoubleClick ad slot and an article title. When parceled,
 * PlaybackItem's fields are written first and these three after. The private Parcel constructor,
 * used by CREATOR, reads them back in the same order.
 */
package com.selrano.unvideoplayer.interfaces;

import android.os.Parcel;

/**
 * An on-demand video, found in the metadata hub by its MCP id.
 */
public class EditorialVideoItem extends PlaybackItem {
    private String mcpID;
    private String doubleClickAdSlot;
    private String articleTitle;

    public EditorialVideoItem() {
    }

    /**
     * The reads must mirror writeToParcel exactly (mcpID, ad slot, title); reordering one side
     * alone would put each string into the wrong field.
     */
    private EditorialVideoItem(Parcel in) {
        super(in);
        mcpID = in.readString();
        doubleClickAdSlot = in.readString();
        articleTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mcpID);
        dest.writeString(doubleClickAdSlot);
        dest.writeString(articleTitle);
    }

    public static final Creator<EditorialVideoItem> CREATOR = new Creator<EditorialVideoItem>() {
        @Override
        public EditorialVideoItem createFromParcel(Parcel in) {
            return new EditorialVideoItem(in);
        }

        @Override
        public EditorialVideoItem[] newArray(int size) {
            return new EditorialVideoItem[size];
        }
    };

    public String getMcpID() {
        return mcpID;
    }

    public void setMcpID(String mcpID) {
        this.mcpID = mcpID;
    }

    public void setDoubleClickAdSlot(String doubleClickAdSlot) {
        this.doubleClickAdSlot = doubleClickAdSlot;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }
}
