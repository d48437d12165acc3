package com.brivetor.tvorb.model.pojo;

/** A guide programme: start and end as XMLTV times ("yyyyMMddHHmmss Z") and its title. */
public class EpgItem {
    private final String start;
    private final String end;
    private final String title;

    public EpgItem(String start, String end, String title) {
        this.start = start;
        this.end = end;
        this.title = title;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }
}
