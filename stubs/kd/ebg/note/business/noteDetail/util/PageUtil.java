// Stand-in for the bank-gateway host framework: paging helpers.
package kd.ebg.note.business.noteDetail.util;

public class PageUtil {
    /** The number of pages for that many records, rounded up. */
    public static String totalPage(String totalNumber, int pageSize) {
        int total = Integer.parseInt(totalNumber);
        return String.valueOf((total + pageSize - 1) / pageSize);
    }
}
