/*
 * Serves a fixed list of billing items as a table. work puts one single-cell row per item into the
 * request map, in array order, together with a column value, and always reports success.
 * createWorker gives each request its own worker.
 */
package com.telnorio.t3platform.billingserver.worker;

import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingItemProviderWorker extends AbstractWorker implements WorkerFactoryInterface {
    private static final String DATA_KEY;
    private static final String COLUMN_KEY;
    /**
     * Three item names, each decoded once when the class loads.
     */
    private static final String[] BILLING_ITEMS;
    private static final String[] strs = new String[2];
    static {
        DATA_KEY = decode(toChars("|ILK"));
        COLUMN_KEY = decode(toChars("{GT_Wv["));
        
        strs[0] = decode(toChars("ZatfsVogcn]e"));
        strs[1] = decode(toChars("zATFSvO\030CN}EK"));
    
        BILLING_ITEMS = new String[] {
          decode(toChars("[itfe[gmdn")),  //$NON-NLS-1$
          decode(toChars("]p}ioLawdeLauo")),  //$NON-NLS-1$
          decode(toChars("\\ilkeKabo"))  //$NON-NLS-1$
      };
    }
    

    /**
     * Overwrites whatever the map already held under the two keys. The column is stored as a
     * single string, not as a list.
     */
    public Map<String, Object> work(Map<String, Object> map) {
    		int a = BillingWorkerUtil.flag;
        List<List<String>> data = new ArrayList<List<String>>();
        // Each item becomes its own one-element row, so three items give three rows.
        for (String item : BILLING_ITEMS) {
            List<String> row = new ArrayList<String>();
            row.add(item);
            data.add(row);
        }
        
        map.put(COLUMN_KEY, strs[0]);
        map.put(DATA_KEY, data);
        
        setSuccess(true);
        setResultMessage(strs[1]);
        return map;
    }

    public WorkerInterface createWorker() {
        return new BillingItemProviderWorker();
    }
    /**
     * Each char is XORed with a value picked by its index mod 5. Index 5, for example, gives 5 % 5
     * = 0, so the value is 24.
     */
    private static String decode(char[] c) {
      for (int i = 0, j = c.length; i < j; i++) {
        int k;
        switch (i % 5) {
          case 0: k = 24; break;
          case 1: k = 40; break;
          case 2: k = 56; break;
          case 3: k = 42; break;
          default: k = 58; break;
        }
        c[i] = (char) (c[i] ^ k);
      }
      return new String(c).intern();
    }
    private static char[] toChars(String  i) {
    		char[] x = i.toCharArray();
    		if (x.length < 2) {x[0]^=0x3a;}
    		return x;
    }
}
