package com.draronex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A vehicle system of the DTC database with its subsystems.
 */
public class SystemModel {

    public String name;
    public String title;
    public List<InfoListModel> infoList = new ArrayList<>();
}
