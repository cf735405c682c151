package org.solnerel.ws.util;

import javax.ws.rs.core.MediaType;

/**
 * Helper methods for {@link MediaType}s.
 */
public final class MediaTypes {

    /**
     * Prevent construction.
     */
    private MediaTypes() {
    }

    /**
     * Determines if a media type is one of a set of types.
     * <p/>
     * Only the type and subtype are compared, so parameters such as {@code charset} don't prevent a match.
     *
     * @param mediaType the media type to check. May be {@code null}
     * @param types     the types to compare with
     * @return {@code true} if the media type has the type and subtype of one of {@code types}, otherwise
     *         {@code false}, including when {@code mediaType} is {@code null}
     */
    public static boolean isA(MediaType mediaType, MediaType... types) {
        // A null media type matches nothing, and so does an empty list of types.
        if (mediaType != null) {
            for (MediaType type : types) {
                if (mediaType.getType().equalsIgnoreCase(type.getType())
                    && mediaType.getSubtype().equalsIgnoreCase(type.getSubtype())) {
                    return true;
                }
            }
        }
        return false;
    }
}
