/*
 * Hands out long values per sequence key by drawing them from ranges that a SeqRangeMgr supplies,
 * and keeps the current range for each key in a concurrent map. nextValue prefixes the name with
 * DateUtils.day(), so each day gets its own key and range; bizValue uses the key exactly as given.
 * Reads go without the lock. A single lock guards both creating a key's first range and replacing
 * a used-up one. nextNo joins the name, a formatted date and a nextValue result into one string,
 * and setSeqRangeMgr must be called before any value is requested.
 */
package com.jallalia.seq.sequence;

import com.jallalia.seq.range.SeqRange;
import com.jallalia.seq.range.SeqRangeMgr;
import com.jallalia.seq.util.DateUtils;

import java.time.LocalDateTime;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * the range sequence
 */
public class DefaultRangeSequence implements Sequence {

    /**
     * One lock shared by every key, so range fetching for different names is serialized too.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * SeqRangeMgr.
     */
    private SeqRangeMgr seqRangeMgr;

    /**
     * Maps a key (day prefix plus name, or the raw bizValue key) to the range currently being
     * drawn from.
     */
    private ConcurrentHashMap<String, SeqRange> sequenceMap = new ConcurrentHashMap<>();

    @Override
    public long nextValue(String name) throws RuntimeException {
        // 日期
        // 修改业务码后缀做为最终名称，自增基础数值，主要用于区分每天的自增数为业务流水多一点
        String rangeName = DateUtils.day() + name;

        SeqRange currentRange = sequenceMap.get(rangeName);

        // Double-checked creation: the unlocked get keeps the common path lock-free, and the
        // second get inside the lock stops two threads that both saw null from each fetching a
        // range for the same key.
        if (null == currentRange) {
            lock.lock();
            try {
                // 删除昨日数据，避免昨日数据不使用了一直在
                sequenceMap.remove(DateUtils.yesterday() + name);
                // 再次从map中读取数据，为空才创建
                currentRange = sequenceMap.get(rangeName);
                if (null == currentRange) {
                    //获取一个范围长度区间
                    currentRange = seqRangeMgr.nextRange(rangeName);
                    //将范围保存都map中
                    sequenceMap.put(rangeName, currentRange);
                }
            } finally {
                lock.unlock();
            }
        }

        //从范围区间中获取值
        long value = currentRange.getAndIncrement();
        //如果值为 -1，说明该范围中的值已经跑完了
        if (value == -1) {
            lock.lock();
            try {
                // Under the lock, retries until a draw is not -1, fetching and storing a new range
                // whenever the one held reports isOver.
                for (; ; ) {
                    //如果该范围区间已经消耗完了
                    if (currentRange.isOver()) {
                        //获取新的一个范围区间
                        currentRange = seqRangeMgr.nextRange(rangeName);
                        //将新范围保存到map中
                        sequenceMap.put(rangeName, currentRange);
                    }
                    //重新获取值
                    value = currentRange.getAndIncrement();
                    //如果不为 -1，说明新的范围中有值
                    if (value != -1) {
                        break;
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        // Only values other than -1 reach this check, so any other negative result, for example
        // -2, is reported as an overflow instead of being returned.
        if (value < 0) {
            throw new RuntimeException("Sequence value overflow, value = "
                    + value);
        }
        return value;
    }

    /**
     * Same logic as nextValue, but keyed by the given name alone, with no day prefix and no
     * removal of the previous day's entry.
     */
    @Override
    public long bizValue(String rangeName) {
        SeqRange currentRange = sequenceMap.get(rangeName);

        if (null == currentRange) {
            lock.lock();
            try {
                // 再次从map中读取数据，为空才创建
                currentRange = sequenceMap.get(rangeName);
                if (null == currentRange) {
                    //获取一个范围长度区间
                    currentRange = seqRangeMgr.nextRange(rangeName);
                    //将范围保存都map中
                    sequenceMap.put(rangeName, currentRange);
                }
            } finally {
                lock.unlock();
            }
        }

        //从范围区间中获取值
        long value = currentRange.getAndIncrement();
        //如果值为 -1，说明该范围中的值已经跑完了
        if (value == -1) {
            lock.lock();
            try {
                for (; ; ) {
                    //如果该范围区间已经消耗完了
                    if (currentRange.isOver()) {
                        //获取新的一个范围区间
                        currentRange = seqRangeMgr.nextRange(rangeName);
                        //将新范围保存到map中
                        sequenceMap.put(rangeName, currentRange);
                    }
                    //重新获取值
                    value = currentRange.getAndIncrement();
                    //如果不为 -1，说明新的范围中有值
                    if (value != -1) {
                        break;
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        if (value < 0) {
            throw new RuntimeException("Sequence value overflow, value = "
                    + value);
        }
        return value;
    }

    /**
     * {date}-{format}
     *
     * @param name    sequence name, also used as prefix
     * @param pattern date pattern and number format, separated by '-'
     * @return the next number
     */
    @Override
    public String nextNo(String name, String pattern) {
        //pattern:6-%03d
        String[] pat = pattern.split("-");
        //%04d  0007
        String no = String.format(pat[1], nextValue(name));
        //时间长度
        //yyyyyMMddHHmmss
        String date = DateUtils.format(LocalDateTime.now(), pat[0]);
        //业务前缀
        return name + date + no;
    }

    /**
     * Required before nextValue, bizValue or nextNo, because those methods call nextRange on this
     * field.
     */
    @Override
    public void setSeqRangeMgr(SeqRangeMgr seqRangeMgr) {
        this.seqRangeMgr = seqRangeMgr;
    }

}
