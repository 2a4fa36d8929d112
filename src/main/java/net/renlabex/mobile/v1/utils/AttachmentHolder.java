/*
 * Contract for a list item view that shows an attachment. It holds the attachment URL and the Open
 * Graph image link, redraws its thumbnail, size indicator, final image and like or reshout state,
 * and reports its position; several update methods take that position.
 */
package net.renlabex.mobile.v1.utils;

import net.renlabex.mobile.v1.types.AttachmentSizeType;

public interface AttachmentHolder {

    String getAttachmentFullUrl();

    void setAttachmentFullUrl(String url);

    void updateViewVideoThumbnail(int position);

    void updateViewAttachmentSizeIndicator(int position, String url);

    void updateViewFinalImage(int position);

    String getOpenGraphImageLink();

    void setOpenGraphImageLink(String url);

    void updateOgImagePhoto(int position, String url);

    public int getPosition();

    public int getAdapterPosition();

    public void setAttachmentSizeType(AttachmentSizeType attachmentSizeType);

    public void updateViewAsLiked();

    public void updateViewAsUnliked();

    public void updateViewAsReshouted();

    public void updateViewAsUnreshouted();
}
