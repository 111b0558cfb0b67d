// Stand-in for the bank-gateway host framework: the base of a note-detail query. The host pages it: first tag, then pack, exchange, parse and
// the next tag until isLastPage; by default there is one page.
package kd.ebg.note.business.noteDetail.atomic;

import java.util.List;

import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.business.noteDetail.bank.BankNoteDetailRequest;
import kd.ebg.note.common.entity.biz.notedetail.Detail;
import kd.ebg.note.common.entity.biz.notedetail.NoteDetailRequest;

public abstract class AbstractNoteDetailImpl {
    public abstract String getDeveloper();

    public abstract String getBizCode();

    public abstract String getBizDesc();

    public abstract boolean match(NoteDetailRequest noteDetailRequest);

    public abstract String pack(BankNoteDetailRequest request, String pageTag);

    public abstract List<Detail> parse(BankNoteDetailRequest request, String rspStr);

    public boolean isNeedPage() {
        return false;
    }

    public String getFirstPageTag() {
        return "1";
    }

    public String getNextPageTag(String rspStr, String pageTag) {
        return null;
    }

    public boolean isLastPage(String rspStr, String pageTag) {
        return StringUtils.isEmpty(pageTag);
    }
}
