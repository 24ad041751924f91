/*
 * Carries the parameters for pushing source bills down into revenue bills: one source marker for
 * the whole push, plus per-source-bill options keyed by bill id. Callers build it fluently with
 * the chaining adders, then serialize it as JSON through the public getters and setters. The
 * no-argument constructors and setters let the JSON library rebuild it on the reading side.
 */
package kd.tmc.cim.common.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 下推生成收益单的转换参数：来源标识（如 fromRelease）及每张源单的参数，
 * 以 JSON 放入操作变量 const_operate_params 传递。
 */
public class RevenueConvertParam {

    /** 来源标识，与操作变量 const_operate_var 一致 */
    private String convertType;

    /** 源单参数 */
    private List<SourceParam> params = new ArrayList<>();

    public RevenueConvertParam() {
    }

    public RevenueConvertParam(String convertType) {
        this.convertType = convertType;
    }

    /**
     * 添加一张源单的参数
     */
    public RevenueConvertParam addParam(SourceParam param) {
        // Returns this so that several source params can be chained onto one instance.
        params.add(param);
        return this;
    }

    /**
     * 是否没有源单参数
     */
    @JSONField(serialize = false)
    public boolean isEmpty() {
        // Checks null as well as empty, because setParams can replace the list with null.
        // Serialization is turned off so this getter is not written out as an extra JSON property.
        return params == null || params.isEmpty();
    }

    public String getConvertType() {
        return convertType;
    }

    public void setConvertType(String convertType) {
        this.convertType = convertType;
    }

    public List<SourceParam> getParams() {
        return params;
    }

    public void setParams(List<SourceParam> params) {
        this.params = params;
    }

    /**
     * 一张源单的参数：源单 id 及下推时写入目标单的选项（如 bizdate、revenuesort）
     */
    public static class SourceParam {

        /** 源单 id */
        private Long sourceBillId;

        /** 选项 */
        private Map<String, String> options = new LinkedHashMap<>();

        public SourceParam() {
        }

        public SourceParam(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        /**
         * 添加一个选项
         */
        public SourceParam addOption(String key, String value) {
            // The LinkedHashMap keeps options in insertion order, and putting the same key twice
            // keeps only the last value.
            options.put(key, value);
            return this;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public void setSourceBillId(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public Map<String, String> getOptions() {
            return options;
        }

        public void setOptions(Map<String, String> options) {
            this.options = options;
        }
    }
}
