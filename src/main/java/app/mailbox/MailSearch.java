package app.mailbox;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.archive.MailArchiveTask;

/**
 * All state is static and shared by every caller. Each record is an ArrayList of String fields: 0
 * address, 2 number plus 100, 3 county, 4 town, 6 street, 7 detail, and 26, 30 and 31 shown in
 * parentheses.
 */
public abstract class MailSearch {
    /**
     * 目前載入的郵局資料，每筆記錄為一個字串欄位陣列。
     * [2] 減 100 為號碼。
     */
    private static ArrayList records;
    /**
     * 是否沒有任何有效資料
     * 是 = 沒有任何有效資料
     * 否 = 有資料
     */
    public static boolean noData = false;

    /**
     * 背景作業，執行中時不為空
     */
    public static MailArchiveTask archiveTask;
    /**
     * 選擇的縣市
     */
    public static String lastCounty = "";
    /**
     * 鄉鎮市名稱
     */
    public static ArrayList<String> townOptions;
    /**
     * 路街名稱
     */
    public static ArrayList<String> roadOptions;
    /**
     * 第 7 欄的選項
     */
    public static ArrayList<String> rangeOptions;
    public static String lastTown = "";
    public static String lastRoad = "";
    public static String lastRange = "";

    /**
     * 清除暫存字串
     */
    private static void clearCache() {
        lastCounty = "";
        lastTown = "";
        lastRoad = "";
        lastRange = "";
        System.gc();
    }

    /**
     * 以查詢郵編號碼，比對郵局對照表的門牌號碼
     *
     * @param activity 呼叫自哪一個 Activity.
     * @param query    查詢號碼。
     * @return 沒有找到任何相符資料，傳回空。
     */
    public static String buildDetailsByNumber(Activity activity, int query) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // While archiveTask is non-null the load is still running, so both searches return null
        // instead of reading records.
        if (noData || archiveTask != null) {
            Log.d("TW_MailBox", "bypass no data.");
            return null;
        }

        // 比對輸入的號碼
        if (query < 100000 || query > 999999) {
            // Only six-digit queries are accepted.
            return null;
        }

        // 相符記錄的計數
        int logQueryCounter = 0;

        String logQueryLine;
        String logQueryResult = "";

        // 查詢所有記錄, 組合成訊息文件
        for (Object zipObject : records) {
            ArrayList zipCode = (ArrayList) zipObject;

            // 取出記錄的號碼
            String codeBuild = "" + (Integer.parseInt((String) zipCode.get(2)) - 100);

            // 先檢查號碼內容是否相同
            int number = Integer.parseInt(codeBuild);
            // The stored field is offset by 100. For example, a record holding "100300" matches
            // the query 100200.
            if (number != query) {
                continue;
            }

            // 號碼相同，組合成訊息文件
            logQueryCounter++;
            logQueryLine = "(" + (logQueryCounter) + ")" + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_number) + ":" + codeBuild + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_address) + zipCode.get(0) + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_county) + " " + zipCode.get(3) + "(" + zipCode.get(30) + ")" + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_town) + " " + zipCode.get(4) + "(" + zipCode.get(31) + ")" + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_street) + " " + zipCode.get(6) + "(" + zipCode.get(26) + ")" + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_community) + " " + zipCode.get(7) + "\n";

            logQueryResult += logQueryLine + "-------\n";
        }

        if (logQueryResult.trim().isEmpty()) {
            logQueryResult = null;
        } else {
            // A single match is returned without the "Total N item:" header. No match returns
            // null.
            if (logQueryCounter != 1)
                logQueryResult = "Total " + logQueryCounter + " item:" + "\n" + logQueryResult;
        }

        return logQueryResult;
    }

    /**
     * 輸入的文字比對郵局對照表的路街
     *
     * @param activity 呼叫自哪一個 Activity.
     * @param query    查詢字串
     * @return 沒有找到任何相符資料，傳回空值。
     */
    public static String searchDetails(Activity activity, String query) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if (noData || archiveTask != null) {
            Log.d("TW_MailBox", "bypass no data.");
            return null;
        }

        if (query == null || query.trim().isEmpty()) {
            return null;
        }

        // 比較取出來的路街資訊
        String compCode1;
        String compCode2;

        String logQueryLine;
        String logQueryResult = "";

        // 計數
        int logQueryCounter = 0;

        // 查詢所有記錄, 組合成訊息文件
        for (Object zipObject : records) {
            ArrayList zipCode = (ArrayList) zipObject;

            compCode1 = ((String) zipCode.get(6)).trim();
            compCode2 = ((String) zipCode.get(26)).trim().toLowerCase();

            // 先檢查是否包含輸入的文字
            if (!compCode1.contains(query) && !compCode2.contains(query.toLowerCase())) {
                // Field 6 must contain the query as typed. Field 26 is matched case-insensitively,
                // since both sides are lowercased.
                continue;
            }

            // 文字相符，組合成訊息文件
            logQueryCounter++;
            logQueryLine = "(" + (logQueryCounter) + ")" + "\n";
            // Field 2 must hold a decimal integer, or parseInt throws NumberFormatException.
            logQueryLine += activity.getString(R.string.mail_box_result_notice_number) + ":" + (Integer.parseInt((String) zipCode.get(2)) - 100) + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_address) + zipCode.get(0) + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_county) + " " + zipCode.get(3) + "(" + zipCode.get(30) + ")" + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_town) + " " + zipCode.get(4) + "(" + zipCode.get(31) + ")" + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_street) + " " + zipCode.get(6) + "(" + zipCode.get(26) + ")" + "\n";
            logQueryLine += activity.getString(R.string.mail_box_result_notice_community) + " " + zipCode.get(7) + "\n";

            logQueryResult += logQueryLine + "-------\n";
        }
        // 要求回收記憶體
        System.gc();
        if (logQueryResult == null || logQueryResult.trim().isEmpty()) {
            // 找不到資料
            logQueryResult = null;
        } else {
            if (logQueryCounter != 1)
                logQueryResult = "Total " + logQueryCounter + " item:" + "\n" + logQueryResult;
        }

        return logQueryResult;
    }

    /**
     * 依縣市、鄉鎮市、路街濾出相符記錄的號碼。
     * 號碼直接相連，沒有分隔符號。
     *
     * @param county 縣市。
     * @param town   鄉鎮市。
     * @param road   路街。
     * @param range  第 7 欄的比對值，空值或 "-" 表示不比對。
     * @return 參數有誤傳回空值；沒有找到任何相符資料，傳回 "Unknown."。
     */
    public static String findMatchingNumbers(final String county,
                                             final String town,
                                             final String road,
                                             final String range) {
        // All three are required, and "-" counts as no selection. Bad arguments give null, which
        // callers can tell apart from "Unknown." for no match.
        if (county == null || county.trim().isEmpty() || county.equals("-")
                || town == null || town.trim().isEmpty() || town.equals("-")
                || road == null || road.trim().isEmpty() || road.equals("-")) {
            return null;
        }

        String rangeFilter = range;
        // A null, blank or "-" range disables the field 7 filter, which is why loadRangeOptions
        // offers "-" for blank details.
        if (range == null || rangeFilter.trim().isEmpty() || rangeFilter.equals("-")) {
            rangeFilter = "";
        }

        // 合併符合條件的記錄內容
        String queryMatched = "";

        // Matching numbers are joined with no separator. For example, 100123 and 100124 give
        // "100123100124".
        for (Object zipObject : records) {
            ArrayList zipCode = (ArrayList) zipObject;

            // 先檢查文字內容是否相等
            if (!county.equalsIgnoreCase((String) zipCode.get(3))) {
                continue;
            }

            if (!town.equalsIgnoreCase((String) zipCode.get(4))) {
                continue;
            }

            // Only the road and the range are trimmed. County and town must match the stored
            // text exactly, ignoring case.
            if (!road.equalsIgnoreCase(((String) zipCode.get(6)).trim())) {
                continue;
            }

            if (!rangeFilter.isEmpty() && !rangeFilter.equalsIgnoreCase(((String) zipCode.get(7)).trim())) {
                continue;
            }

            // 合併相符的資料記錄
            queryMatched = queryMatched + (Integer.parseInt((String) zipCode.get(2)) - 100);
        }
        // 沒有合併任何資料
        if (queryMatched.isEmpty()) {
            queryMatched = "Unknown.";
        }

        // 回傳合併後的資料
        return queryMatched;
    }

    /**
     * 啟動背景作業，結果交給 Handler
     *
     * @param activity 呼叫自哪一個 Activity.
     * @param resultReceiver  UI執行緒的 Handler.
     */
    public static synchronized void startArchiveTask(final Activity activity, Handler resultReceiver) {
        if (activity == null || resultReceiver == null) {
            return;
        }

        // Only one load runs at a time. The method is synchronized so the check and the assignment
        // of archiveTask cannot interleave.
        if (archiveTask != null) {
            Log.d("TW_MailBox", "busy!" + "\n" + activity.getString(R.string.mail_box_progress_dialog_message));
            return;
        }

        // Loaded records are never reloaded. Passing null or an empty list to setRecords
        // re-enables loading.
        if (records != null && records.size() > 0) {
            Log.e("TW_MailBox", "bypass! zip array save != null.");
            return;
        }

        archiveTask = new MailArchiveTask(activity, resultReceiver);
        archiveTask.execute();
    }

    /**
     * 依縣市、鄉鎮市、路街取出第 7 欄的選項。
     *
     * @param county 縣市。
     * @param town   鄉鎮市。
     * @param road   路街。
     * @return 如果沒有任何可讀資料，或參數資料有誤，無法完成讀取。
     * @see java.util.Collections
     * @see java.util.Comparator
     * @see java.text.Collator
     */
    public static boolean loadRangeOptions(String county, final String town, final String road) {
        if (records == null || records.size() == 0) {
            return false;
        }

        if (county == null || county.trim().isEmpty()
                || town == null || town.trim().isEmpty()
                || road == null || road.trim().isEmpty()) {
            return false;
        }

        // The existing list object is reused, so any holder of rangeOptions sees it cleared and
        // refilled.
        if (rangeOptions == null) {
            rangeOptions = new ArrayList<>();
        } else {
            rangeOptions.clear();
        }
        for (Object zipObject : records) {
            ArrayList zipCode = (ArrayList) zipObject;
            String zipCodeOption;
            // 3碼的縣市
            String zipCodeCounty = (String) zipCode.get(3);
            // Counties are compared on their first three characters, so county must be
            // given in that three-character form.
            if (zipCodeCounty.length() > 3) {
                zipCodeCounty = zipCodeCounty.substring(0, 3);
            }

            // 先檢查縣市內容是否相等
            if (!county.equalsIgnoreCase(zipCodeCounty)) {
                continue;
            }

            // 鄉鎮市內容是否相等
            String zipCodeTown = (String) zipCode.get(4);
            // Town and street are cut before the first "(", so a stored value with a parenthesised
            // suffix still matches the bare name.
            if (zipCodeTown != null && zipCodeTown.indexOf("(") != -1) {
                zipCodeTown = zipCodeTown.substring(0, zipCodeTown.indexOf("("));
            }

            if (!town.equalsIgnoreCase(zipCodeTown)) {
                continue;
            }

            // 路街內容是否相等
            String zipCodeStreet = (String) zipCode.get(6);
            if (zipCodeStreet != null && zipCodeStreet.indexOf("(") != -1) {
                zipCodeStreet = zipCodeStreet.substring(0, zipCodeStreet.indexOf("("));
            }

            if (zipCodeStreet == null || !road.equalsIgnoreCase(zipCodeStreet)) {
                continue;
            }

            // 取出第 7 欄內容
            zipCodeOption = (String) zipCode.get(7);
            // A blank detail becomes "-", which findMatchingNumbers treats as no filter.
            if (zipCodeOption == null || zipCodeOption.trim().isEmpty()) {
                zipCodeOption = "-";
            }
            zipCodeOption = zipCodeOption.trim();
            // 項目沒有在陣列裡面，就放進去
            if (rangeOptions.indexOf(zipCodeOption) <= -1) {
                rangeOptions.add(zipCodeOption);
            }
        }

        // 排序
        if (rangeOptions != null && rangeOptions.size() > 0) {
            Collections.sort(rangeOptions, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    // Collator sorts by Traditional Chinese collation rather than by code point.
                    Collator instance = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
                    return instance.compare(s1, s2);
                }
            });
        }

        return true;
    }

    /**
     * 讀取郵局資料中的路街名稱。
     *
     * @param county 縣市。
     * @param town   鄉鎮市。
     * @return 如果沒有任何可讀資料，或參數資料有誤，無法完成讀取。
     * @see java.util.Collections
     * @see java.util.Comparator
     * @see java.text.Collator
     */
    public static boolean loadRoadOptions(String county, final String town) {
        if (records == null || records.isEmpty()) {
            return false;
        }

        if (county == null || county.trim().isEmpty()
                || town == null || town.trim().isEmpty()) {
            return false;
        }

        if (roadOptions == null) {
            roadOptions = new ArrayList<>();
        } else {
            roadOptions.clear();
        }

        // roadOptions holds the bare street names only for deduplication. The labelled list
        // built here replaces it at the end.
        ArrayList relayRoadOptions = new ArrayList();

        String zipCodeOption;
        String zipCodeCounty;
        for (Object zipObject : records) {
            ArrayList zipCode = (ArrayList) zipObject;

            // 取得縣市名稱前三個字
            zipCodeCounty = (String) zipCode.get(3);
            // Unlike the other loaders, this always cuts to three characters, so both the stored
            // county and the given one must have at least three characters or substring throws.
            zipCodeCounty = zipCodeCounty.substring(0, 3);

            // 先檢查縣市內容是否相等
            if (!county.substring(0, 3).equalsIgnoreCase(zipCodeCounty)) {
                continue;
            }

            // 鄉鎮市內容是否相等
            if (!town.equalsIgnoreCase((String) zipCode.get(4))) {
                // The town is compared as stored, without the "(" stripping that loadRangeOptions
                // applies.
                continue;
            }

            // 取出路街名稱
            zipCodeOption = (String) zipCode.get(6);

            // 項目沒有在陣列裡面，就放進去
            if (roadOptions.indexOf(zipCodeOption) <= -1) {
                roadOptions.add(zipCodeOption);
                zipCodeOption = (String) zipCode.get(6);
                if (zipCode.get(26) != null && !((String) zipCode.get(26)).trim().isEmpty()) {
                    // Field 26 is appended in parentheses, for example "Name(Alt)", only when it
                    // is non-blank.
                    zipCodeOption += "(" + (String) zipCode.get(26) + ")";
                }
                relayRoadOptions.add(zipCodeOption);
            }
        }

        // roadOptions becomes a new list object, so references taken before this call keep the
        // bare names.
        roadOptions = relayRoadOptions;

        // 排序
        if (roadOptions != null && roadOptions.size() > 0) {
            Collections.sort(roadOptions, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    Collator instance = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
                    return instance.compare(s1, s2);
                }
            });
        }

        return true;
    }

    /**
     * 讀取郵局資料中的鄉鎮市名稱。
     *
     * @param county 縣市。
     * @return 如果沒有任何可讀資料，或參數資料有誤，無法完成讀取。
     * @see java.util.Collections
     * @see java.util.Comparator
     * @see java.text.Collator
     */
    public static boolean loadTownOptions(String county) {
        if (records == null || records.isEmpty()) {
            return false;
        }

        if (county == null || county.trim().isEmpty()) {
            return false;
        }

        if (townOptions == null) {
            townOptions = new ArrayList<>();
        } else {
            townOptions.clear();
        }

        // As with roadOptions, townOptions first deduplicates bare town names, then is replaced
        // by labels that carry field 31 in parentheses.
        ArrayList relayTownOptions = new ArrayList();

        String zipCodeOption;
        String zipCodeCounty;
        for (Object zipObject : records) {
            ArrayList zipCode = (ArrayList) zipObject;

            // 3碼的縣市
            zipCodeCounty = (String) zipCode.get(3);
            if (zipCodeCounty.length() > 3) {
                zipCodeCounty = zipCodeCounty.substring(0, 3);
            }

            // 先檢查縣市內容是否相等
            if (!county.equalsIgnoreCase(zipCodeCounty)) {
                continue;
            }

            // 取出鄉鎮市名稱
            zipCodeOption = (String) zipCode.get(4);

            // 項目沒有在陣列裡面，就放進去
            if (townOptions.indexOf(zipCodeOption) <= -1) {
                townOptions.add(zipCodeOption);
                zipCodeOption = (String) zipCode.get(4);
                if (zipCode.get(31) != null && !((String) zipCode.get(31)).trim().isEmpty()) {
                    zipCodeOption += "(" + (String) zipCode.get(31) + ")";
                }
                relayTownOptions.add(zipCodeOption);
            }
        }

        // townOptions becomes a new list object, so earlier references are not updated.
        townOptions = relayTownOptions;

        // 排序
        if (!townOptions.isEmpty()) {
            Collections.sort(townOptions, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    Collator instance = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
                    return instance.compare(s1, s2);
                }
            });
        }

        return true;
    }

    /**
     * 儲存解析出來的郵局資料，供搜尋之用。
     *
     * @param input 解析出來的郵局資料，空值或空陣列表示沒有任何資料。
     */
    public static void setRecords(ArrayList input) {
        // A null or empty input sets noData, so both searches return early.
        if (input == null || input.isEmpty()) {
            noData = true;
        } else {
            noData = false;
        }

        // The list is kept by reference. Clearing the cache resets the query and selections, which
        // referred to the previous data.
        records = input;

        // 清除暫存字串
        clearCache();
    }
}
