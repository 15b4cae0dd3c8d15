package com.cymeza.sea;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name embeds the com.cymeza.sea package prefix.
         */
        public static final String C2D_MESSAGE = "com.cymeza.sea.permission.C2D_MESSAGE";
    }
}
