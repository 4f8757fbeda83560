/*
 * Plain holder of a language entry: names, language and country fields.
 */
package com.draronex.model;

public class LanguageModel {

    public String DisplayName;
    public String Language;
    public String Country;
    public String DspCountry;
}
