/*
 * Static rules about field types that hold no state; the private constructor keeps the class from
 * being instantiated.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.util.DataTypes.FieldType;

/**
 * Rules about data types.
 */
public final class TypeRules {
    private TypeRules() {
    }

    /**
     * @return true for the types whose shown text is formatted from the stored value (numbers,
     *         dates, times), so the shown text and the value differ
     */
    public static boolean isGeneric(FieldType type) {
        // Only NUMERIC, DATE and TIME give true; every other type, and a null type, gives false.
        return type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME;
    }
}
