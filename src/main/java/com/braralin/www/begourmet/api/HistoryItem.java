/*
 * Mutable holder for one history row: an int order request ID, with date, department title, status
 * and amount kept as already-formatted strings.
 */
package com.braralin.www.begourmet.api;

public class HistoryItem {
    private int articleOrderRequestID;
    private String date;
    private String departmentTitle;
    private String status;
    private String amount;

    /**
     * Arguments are stored as given, with no parsing or null checks, so callers must pass them in
     * the order ID, date, department, status, amount.
     */
    public HistoryItem(int articleOrderRequestID, String date, String departmentTitle, String status, String amount) {
        this.articleOrderRequestID = articleOrderRequestID;
        this.date = date;
        this.departmentTitle = departmentTitle;
        this.status = status;
        this.amount = amount;
    }

    public int getArticleOrderRequestID() {
        return articleOrderRequestID;
    }

    public void setArticleOrderRequestID(int articleOrderRequestID) {
        this.articleOrderRequestID = articleOrderRequestID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDepartmentTitle() {
        return departmentTitle;
    }

    public void setDepartmentTitle(String departmentTitle) {
        this.departmentTitle = departmentTitle;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;

    }
}
