package com.cydelor.advanceditor.photoedit.edit.stamp;

import com.cydelor.advanceditor.photoedit.stamp.model.StampResource;

/** What the stamp editor tells its panel about the placed stamps. */
public class StampController {
    public interface StampOperationListener {
        void onStampToFront(StampResource resource);

        void onStampCopy(int position);

        void onStampsCleared();

        void onStampTouched(int position);

        void onStampRemoved(int position);

        void onShowGuide(int position);
    }
}
