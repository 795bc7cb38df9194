/*
 * Groups table rows by one column and sums another column per group. work reads the row list and
 * the column list from the request map and looks up the group and sum columns by name. It then
 * writes either one row per group or a single grand total, based on a summarize type read from the
 * message contents. The results are written back into the same map. A missing column list or a
 * missing required column fails with a shared result code.
 */
package com.telnorio.t3platform.billingserver.worker;

import com.telnorio.t3series.util.CollectionUtil;
import com.telnorio.t3series.util.NumberUtil;
import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;
import com.telnorio.t3simpleserver.worker.WorkerParameterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingSummarizeWorker extends AbstractWorker implements
    WorkerFactoryInterface {
    private static final String[] strs = new String[15];
    static {
        strs[0] = decode(toChars("lwlaej}Awn"));
        strs[1] = decode(toChars("{wCazvk"));
        strs[2] = decode(toChars("kmByvjqUqs"));
        strs[3] = decode(toChars("kmByvjqUqQyqCqs"));
        strs[4] = decode(toChars("uq\\g~v\177\017wxtmBz7"));
        strs[5] = decode(toChars("{wCazvk"));
        strs[6] = decode(toChars("lw[u{"));
        strs[7] = decode(toChars("vw\017v~ttFzp8{@xbuv\\"));
        strs[8] = decode(toChars("[M}FRV[v"));
        strs[9] = decode(toChars("kmByvjqUqCahJ"));
        strs[10] = decode(toChars("8[`GC"));
        strs[11] = decode(toChars("K]}BRJG{MG]"));
        strs[12] = decode(toChars("|y[u"));
        strs[13] = decode(toChars("|y[u"));
        strs[14] = decode(toChars("[W|@"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> work(Map<String, Object> map) {
    		int a = BillingWorkerUtil.flag;
    		List<?> data = null;
        
        // When there is no row list, an empty one is stored and used. The worker then succeeds
        // with no groups at all.
        Object data1 = map.get(strs[13]);
        if (data1 == null) {
            data = new ArrayList<Object>();
            map.put(strs[13], data);
        } else {
            data = (List<?>)data1;
        }
        
        Object o = map.get(strs[1]);
        if(o==null) {
            setSuccess(false);
            setResultCode(strs[3]);
            setResultMessage(strs[7]);
            return map;
        }
        List<?> columns = (List<?>)o;
        
        // Both columns are looked up by name; a negative index means that column is missing.
        int groupIndex = CollectionUtil.indexOf(columns, strs[11]);
        int sumIndex = CollectionUtil.indexOf(columns, strs[14]);
        
        if (groupIndex >= 0 && sumIndex >= 0) {
            Map<String, Object> messageMap = WorkerParameterUtil.getMessageContentsToMap(map);
            String summarizeType = (String)messageMap.get(strs[9]);
            if (summarizeType == null) {
                summarizeType = "";//$NON-NLS-1$
            }
            
            // summarize
            Map<String, Double> summarize = new HashMap<String, Double>();
            // Each row must hold a String group key and a Double sum value. For rows [A,1.0],
            // [B,2.0] and [A,3.0] the totals come to A=4.0 and B=2.0. A null sum value throws
            // NullPointerException when sd + d unboxes it.
            for (Object o2 : data) {
                List<?> row = (List<?>)o2;
                
                Object key = row.get(groupIndex);                
                Double d = (Double)row.get(sumIndex);
                
                String skey = (String)key;
                Double sd = summarize.get(skey);
                if (sd == null) {
                    sd = 0.0d;
                }
                summarize.put(skey, sd + d);
            }
            
            List<List<?>> resultData = new ArrayList<List<?>>();
            
            List<String> resultColumns = new ArrayList<String>();
            // For the total type, a single row holds the sum of every group total (6.0 in the
            // example above) and the map value under strs[0].
            if (summarizeType.equals(strs[6])) {
                    resultColumns.add(strs[14]);
                    resultColumns.add(strs[8]);
                    List<Object> resultTotalRow = new ArrayList<Object>();
                    resultTotalRow.add(NumberUtil.sum(summarize.values()));
                    resultTotalRow.add((String)map.get(strs[0]));
                    resultData.add(resultTotalRow);
            } else {
                    // Any other type, including an absent one, gives one row per group. These rows
                    // follow HashMap iteration order, so their order is not fixed.
                    resultColumns = Arrays.asList(strs[11], strs[14]);
                    for (Map.Entry<String, Double> entry :summarize.entrySet()) {
                        List<Object> rowData = new ArrayList<Object>();
                        rowData.add(entry.getKey());
                        rowData.add(entry.getValue());
                        
                        resultData.add(rowData);
                    }
            }
            setSuccess(true);
            setResultMessage(strs[2]);
            
            // strs[5] is built from the same characters as strs[1], and strs[12] from the same
            // characters as strs[13]. The results therefore replace the input columns and rows in
            // the map.
            map.put(strs[5], resultColumns);
            map.put(strs[12], resultData);
            
            return map;
        } else {    // a required column is missing
            // The message starts from a base text and gets a suffix for each missing column, so
            // when both columns are missing it gets both suffixes.
            String message = strs[4];
            if (groupIndex < 0) {
                message = new StringBuilder().append(message).append(strs[11]).toString();
            }
            if (sumIndex < 0) {
                message = new StringBuilder().append(message).append(strs[10]).toString();
            }
            
            setSuccess(false);
            setResultCode(strs[3]);
            setResultMessage(message);
            return map;
        }
    }

    public WorkerInterface createWorker() {
        return new BillingSummarizeWorker();
    }
    /**
     * The index mod 5 picks the XOR value. Positions 0 and 1 share the value 24.
     */
    private static String decode(char[] c) {
      for (int i = 0, j = c.length; i < j; i++) {
        int k;
        switch (i % 5) {
          case 0: k = 24; break;
          case 1: k = 24; break;
          case 2: k = 47; break;
          case 3: k = 20; break;
          default: k = 23; break;
        }
        c[i] = (char) (c[i] ^ k);
      }
      return new String(c).intern();
    }
    private static char[] toChars(String  i) {
    		char[] x = i.toCharArray();
    		if (x.length < 2) {x[0]^=0x17;}
    		return x;
    }
}
