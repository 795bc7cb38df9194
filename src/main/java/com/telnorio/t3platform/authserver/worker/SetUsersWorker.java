/*
 * Validates and fills in a batch of user records taken from the request map. work reads a nested
 * parameter map and the user list inside it, and puts a new result list in that list's place
 * before any checks. Each entry is copied, must have a non-empty id and a password key, and gets
 * defaults for the keys it lacks. Filled copies are added to the result list, so the caller sees
 * them through the same nested map. The first bad entry stops the batch, and the copies made
 * before it stay in the result list.
 */
package com.telnorio.t3platform.authserver.worker;

import com.telnorio.t3simpleserver.worker.AbstractWorker;
import com.telnorio.t3simpleserver.worker.WorkerFactoryInterface;
import com.telnorio.t3simpleserver.worker.WorkerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts both as a worker and as the factory that makes new workers of its own type.
 */
public class SetUsersWorker extends AbstractWorker implements WorkerFactoryInterface {
    
    /**
     * Key of the user id in each record; the second static block sets it, and static blocks run in
     * source order when the class loads.
     */
    static final String IDENTIFIER_ID;
    static final String IDENTIFIER_PWD;
    /**
     * Key names built once at class load; the index of each entry is how the code refers to it.
     */
    private static final String[] strs = new String[23];
    static {
        strs[0] = decode(toChars(":f3\023Y+p"));
        strs[1] = decode(toChars("7f2\030"));
        strs[2] = decode(toChars(")a)\023H"));
        strs[3] = decode(toChars(",z#\017R7h+\030"));
        strs[4] = decode(toChars(":`2\004"));
        strs[5] = decode(toChars("5h(\032X8n#"));
        strs[6] = decode(toChars("-`+\030R#f(\030"));
        strs[7] = decode(toChars("7FF(~\034[F4i"));
        strs[8] = decode(toChars("\032F\010)h\027]\025"));
        strs[9] = decode(toChars("4f$\024A<"));
        strs[10] = decode(toChars("8m\"\017H*z"));
        strs[11] = decode(toChars("7FF(~\034[\025"));
        strs[12] = decode(toChars(",z#\017R>{)\010]"));
        strs[13] = decode(toChars("\027F3.h\013Z"));
        strs[14] = decode(toChars("#`6\002N6m#"));
        strs[15] = decode(toChars("<d'\024A"));
        strs[16] = decode(toChars(",z#\017R+f*\030"));
        strs[17] = decode(toChars(":f+\015L7p"));
        strs[18] = decode(toChars("=l6\034_-d#\023Y"));
        strs[19] = decode(toChars("3f$\002Y0}*\030"));
        strs[20] = decode(toChars("?h>"));
        strs[21] = decode(toChars("7`%\026C8d#"));
        strs[22] = decode(toChars("\014Z\003/~"));
    }
    

    /**
     * Returns a new worker on every call, so no state set by setSuccess or setResultMessage
     * carries over from one request to the next.
     */
    public WorkerInterface createWorker() {
        return new SetUsersWorker();
    }

    /**
     * Changes the map it is given in place and returns that same map. The outcome is reported
     * through setSuccess, setResultCode and setResultMessage, not through the return value.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> work(Map<String, Object> map) {
    		int x = AuthValidationResultProvider.flag;
        // The nested parameter map must be present, because a missing entry makes the p.get on the
        // next line throw NullPointerException.
        Map<String, Object> p = (Map<String, Object>)map.get(strs[8]);
        List<?> users = (List<?>)p.get(strs[22]);
        
        List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
        
        // A null or empty list stores null in its place and fails with a result code. A list with
        // entries is swapped for the empty result list, and the loop fills that list.
        if(users==null || users.isEmpty()) {
            p.put(strs[22], null);
            
            setSuccess(false);
            setResultCode(strs[13]);
            setResultMessage(strs[11]);
            return map;
        } else {
            p.put(strs[22], result);
        }
        
        // Each element must be a Map<String, Object>. Any other type throws ClassCastException at
        // the cast.
        for (Object obj : users) {
            Map<String, Object> param = (Map<String, Object>)obj;
            Map<String, Object> user = new HashMap<String, Object>();
            // The loop fills in defaults on a copy, so the caller's own entry maps stay as they
            // were.
            user.putAll(param);
            
            // The id must be a String. A missing id or an empty string ends the whole batch here
            // and sets no result code.
            String id = (String)user.get(IDENTIFIER_ID);
            
            if(id==null || id.isEmpty()) {
                setSuccess(false);
                setResultMessage(strs[7]);
                return map;
            }
            
            // a user is added only with its own password
            if(!user.containsKey(IDENTIFIER_PWD)) {
                if (x != 0) {
                    String t = (String)user.get(IDENTIFIER_PWD);
                    user.put(IDENTIFIER_PWD, t);
                }
                // The check uses containsKey, so a password key whose value is null still counts
                // as present.
                setSuccess(false);
                setResultMessage("no password for " + id);
                return map;
            } else {
							String t = (String)user.get(IDENTIFIER_PWD);
							user.put(IDENTIFIER_PWD, t);
            }
            // This key takes the record's id when it is absent. For example, an entry with id "u1"
            // and no such key gets "u1".
            if(!user.containsKey(strs[3])) {
                user.put(strs[3], id);
            }
            // Each of these keys gets an empty string when it is missing. A key that is present
            // with a null value keeps the null.
            if(!user.containsKey(strs[15])) {
                user.put(strs[15], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[17])) {
                user.put(strs[17], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[2])) {
                user.put(strs[2], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[9])) {
                user.put(strs[9], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[21])) {
                user.put(strs[21], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[0])) {
                user.put(strs[0], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[5])) {
                user.put(strs[5], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[6])) {
                user.put(strs[6], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[18])) {
                user.put(strs[18], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[19])) {
                user.put(strs[19], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[4])) {
                user.put(strs[4], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[16])) {
                user.put(strs[16], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[10])) {
                user.put(strs[10], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[14])) {
                user.put(strs[14], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[12])) {
                user.put(strs[12], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[20])) {
                user.put(strs[20], "");//$NON-NLS-1$
            }
            if(!user.containsKey(strs[1])) {
                user.put(strs[1], "");//$NON-NLS-1$
            }
            
            result.add(user);
        }
        
        // Success is set only when every entry has passed both the id check and the password
        // check.
        setSuccess(true);
        return map;
    }
    
    static {
    		IDENTIFIER_PWD = decode(toChars(")h5\016Z6{\""));
    		IDENTIFIER_ID = decode(toChars(",z#\017R0m"));
    }
    /**
     * Undoes the character encoding of the literals. Each char is XORed with one of five values
     * picked by its index mod 5; index 7, for example, gives 7 % 5 = 2, so the value is 102. The
     * result is interned.
     */
    private static String decode(char[] c) {
      for (int i = 0, j = c.length; i < j; i++) {
        int k;
        switch (i % 5) {
          case 0: k = 121; break;
          case 1: k = 41; break;
          case 2: k = 102; break;
          case 3: k = 93; break;
          default: k = 13; break;
        }
        c[i] = (char) (c[i] ^ k);
      }
      return new String(c).intern();
    }
    /**
     * Turns the literal into a char array. A one-char input also gets XORed with 0xd here. An
     * empty input would throw at x[0].
     */
    private static char[] toChars(String  i) {
    		char[] x = i.toCharArray();
    		if (x.length < 2) {x[0]^=0xd;}
    		return x;
    }

}
