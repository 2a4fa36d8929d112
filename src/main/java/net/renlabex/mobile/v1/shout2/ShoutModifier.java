/*
 * Strategy objects that each change one field of a shout in place and return the same instance, so
 * a caller can pick a modifier and apply it to any AbstractShout subtype. The counter modifiers
 * add one to replies, likes or forwards, setting the matching flag where one exists.
 * DeletedModifier sets the deleted flag. Four modifiers copy a String argument into an attachment
 * or link-image field.
 */
package net.renlabex.mobile.v1.shout2;

import net.renlabex.mobile.v1.db.dto.AbstractShout;

public abstract class ShoutModifier {

    /**
     * The argument is typed V only to fit the shared signature. The counter and delete modifiers
     * ignore it, and the field modifiers cast it to String, so any other type throws
     * ClassCastException.
     */
    public abstract <T extends AbstractShout, V> T modify(T shout, V modifierArgument);

    public static class RepliesIncrementModifier extends ShoutModifier {

        @Override
        public <T extends AbstractShout, V> T modify(T shout, V modifierArgument) {
            // Adds one to the current value with no upper limit; for example, 3 replies becomes 4.
            shout.setReplies(shout.getReplies() + 1);
            return shout;
        }

    }

    public static class DeletedModifier extends ShoutModifier {

        @Override
        public <T extends AbstractShout, V> T modify(T shout, V modifierArgument) {
            shout.setDeleted(true);
            return shout;
        }

    }

    public static class LikeModifier extends ShoutModifier {

        @Override
        public <T extends AbstractShout, V> T modify(T shout, V modifierArgument) {
            // Applying this twice counts two likes, because an already true hasLike does not stop
            // the increment.
            shout.setLikes(shout.getLikes() + 1);
            shout.setHasLike(true);
            return shout;
        }

    }

    public static class ReshoutModifier extends ShoutModifier {

        @Override
        public <T extends AbstractShout, V> T modify(T shout, V modifierArgument) {
            shout.setForwards(shout.getForwards() + 1);
            shout.setHasReshout(true);
            return shout;
        }

    }

    public static class OgLinkImageModifier extends ShoutModifier {

        @Override
        public <T extends AbstractShout, V> T modify(T shout, V modifierArgument) {
            // A null argument passes the cast and is stored as null.
            shout.setOgLinkImage((String) modifierArgument);
            return shout;
        }

    }

    public static class AttachmentPictureSizeModifier extends ShoutModifier {

        @Override
        public <T extends AbstractShout, V> T modify(T shout, V modifierArgument) {
            shout.setAttachmentPictureSize((String) modifierArgument);
            return shout;
        }

    }

    public static class AttachmentPictureSizeTypeModifier extends ShoutModifier {

        @Override
        public <T extends AbstractShout, V> T modify(T shout, V modifierArgument) {
            shout.setAttachmentPictureSizeType((String) modifierArgument);
            return shout;
        }

    }

    public static class AttachmentFullUrlModifier extends ShoutModifier {

        @Override
        public <T extends AbstractShout, V> T modify(T shout, V modifierArgument) {
            shout.setAttachmentFullUrl((String) modifierArgument);
            return shout;
        }

    }

}
