/*
 * Lists each environment cluster with its zkurl value and the numbers of the tenants linked to it.
 * The query joins mc_environment_entity to mc_tenants where the tenant's cluster equals the
 * environment id. It then groups rows by cluster number and zkUrl, concatenating tenant numbers,
 * and splits them back into arrays for the JSON reply.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.data.algo.GroupConcatFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@McApiAuth(type = 5)
public class getMcInfoService extends McApiService{
	
	 @Override
	    public ApiResult doCustomService(Map<String, Object> params) {
	        if (!beforeCustomService(params)) {
	            return error(getErrorMessage());
	        }

	        try {
	        	String joinEntityProperty = "mc_tenants" + ".cluster";
	        	QFilter filter = QFilter.join("id", joinEntityProperty);
	        	String selectFields = this.getSelectFields();
	        	JSONArray result = new JSONArray();
	        	
	        	try(DataSet data = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mc_environment_entity", selectFields, filter.toArray(), null)){
	        		
	        		// A query with no rows yields an empty JSON array, not an error.
	        		if(data != null && !data.isEmpty()) {
	        			try(DataSet info = data.groupBy(new String[] {"clusterNumber", "zkUrl"}).agg(new GroupConcatFunction(), "tenantNumber", "tenantNumber").finish()){
	        				for (Row row : info) {
	        					JSONObject item = new JSONObject();
		        				item.put("clusterNumber", row.getString("clusterNumber"));
		        				item.put("zkUrl", row.getString("zkUrl"));
		        				// The concatenated value is split on commas; cluster c1 with
		        				// tenants t1 and t2 gives tenantNumber ["t1","t2"].
		        				item.put("tenantNumber", row.getString("tenantNumber").split(","));
		        				
		        				result.add(item);
		        			}
	        			}
	        		}
	        		
	        	}
	        	
	        	return success(result);
	            
	        } catch (Exception ex) {
	    		// Any failure in the query, grouping or row reads is returned as an error carrying
	    		// the exception message.
	    		return error(String.format("获取MC信息异常，原因：%s", ex.getMessage()));
	    	}
	 }
	 
	 /**
	  * The aliases here are the names used by the groupBy, the aggregation and the row reads, so
	  * renaming one requires renaming the others.
	  */
	 private String getSelectFields() {
		 List<String> selectFields = new ArrayList<>(3);
		 selectFields.add("number as clusterNumber");
		 selectFields.add("mc_tenants" + ".billno as tenantNumber");
		 selectFields.add("zkurl as zkUrl");
		 
		 return String.join(",", selectFields);
	 }
	 
}
