package com.company.product.direct.dto;

/**
 * The shape of a call's input data, as the router reads its parameters from it.
 */
public class TemporaryUtilDto {

    /**
     * All fields are final, so one instance describes one call's input and cannot change while
     * parameters are read.
     */
    private final boolean isJsonObjectInput;
    private final boolean isJsonArrayInput;
    private final String[] arrayStr;
    private final int parameterCount;

    /**
     * @param isJsonObjectInput Whether the input is one JSON object (named parameters).
     * @param isJsonArrayInput Whether the input is a JSON array (positional parameters).
     * @param arrayStr The input as plain strings, or null.
     * @param parameterCount The number of values in the input.
     */
    public TemporaryUtilDto(boolean isJsonObjectInput, boolean isJsonArrayInput, String[] arrayStr,
            int parameterCount) {
        this.isJsonObjectInput = isJsonObjectInput;
        this.isJsonArrayInput = isJsonArrayInput;
        // The array is stored as given, not copied. parameterCount is not checked against its
        // length.
        this.arrayStr = arrayStr;
        this.parameterCount = parameterCount;
    }

    /**
     * @return Whether the input is one JSON object.
     */
    public boolean isJsonObjectInput() {
        return isJsonObjectInput;
    }

    /**
     * @return Whether the input is a JSON array.
     */
    public boolean isJsonArrayInput() {
        return isJsonArrayInput;
    }

    /**
     * @return The input as plain strings, or null.
     */
    public String[] getArrayStr() {
        return arrayStr;
    }

    /**
     * @return The number of values in the input.
     */
    public int getParameterCount() {
        return parameterCount;
    }
}
