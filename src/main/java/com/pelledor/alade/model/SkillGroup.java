/*
 * Two-level grouping of strings: a named SkillGroup holds ContentBean entries, and each
 * ContentBean holds a name and a list of strings. Only the default constructor exists, so every
 * field stays null until its setter runs.
 */
package com.pelledor.alade.model;

import java.util.List;

public class SkillGroup {

    private String name;
    private List<ContentBean> content;

    public List<ContentBean> getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public void setContent(List<ContentBean> content) {
        this.content = content;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The inner level: one named entry whose content is a plain list of strings.
     */
    public static class ContentBean {

        private String name;
        private List<String> content;

        public List<String> getContent() {
            return content;
        }

        public String getName() {
            return name;
        }

        public void setContent(List<String> content) {
            this.content = content;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
