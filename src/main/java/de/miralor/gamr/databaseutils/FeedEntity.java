/*
 * Adds to the stored-record contract a kind tag (game, wallet or status) plus title, comment and
 * icon lookups taken from Android resources or a context.
 */
package de.miralor.gamr.databaseutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public interface FeedEntity extends DatabaseEntity {
    enum Type {
        GAME,
        WALLET,
        STATUS,
    }

    Type getType();

    String getTitle(Resources resources);
    String getComment(Resources resources);

    ImageEntity getIconImageEntity();
    Drawable getIconDrawable(Context context);
    int getIconResource(Resources resources);
}
