/*
 * One entry of SystemModel.infoList, holding only its text.
 */
package com.draronex.model;

public class InfoListModel {

    public String text;
}
