/*
 * Resolves a dictionary entry to its Chinese or English name. evaluate finds the group whose name
 * equals the first argument, then finds the entry in that group whose code equals the second
 * argument. It uses the two cache services that setContext picks out of the context, so setContext
 * must run before evaluate.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.cache.service.DictGroupService;
import com.calranex.product.monitor.ep.cache.service.DictService;
import com.calranex.product.monitor.ep.common.model.cache.DictEntity;
import com.calranex.product.monitor.ep.common.model.cache.DictGroupEntity;
import com.calranex.product.monitor.ep.express.DollarFunction;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 比对关键字,返回字典的值.
 *
 */
public class DictionaryFunction implements DollarFunction {

	private static final Logger logger = Logger.getLogger(DictionaryFunction.class);

	/**
	 * Filled by setContext; when no DictGroupService is found in the context, evaluate returns
	 * null.
	 */
	private DictGroupService dictGroupService;

	private DictService dictService;

	@Override
	public String evaluate(String[] args) {
		String retVal = null;

		// The three arguments are the group name, the entry code, and a selector for which name to
		// output.
		if (args == null || args.length != 3) {
			logger.error("Argument array is null or it's length is not 3");
			return null;
		}

		if (args == null || args.length != 3) {
			return retVal;
		}
		try {
			// 传入三个参数：字典组名称,字典的code,输出字典的字段
			String groupName = args[0];
			String code = args[1];
			int chnOREng;
			try {
				// A selector of 1 returns the Chinese name and 2 returns the English name; for
				// example, "3" or "x" logs an error and yields null.
				chnOREng = Integer.parseInt(args[2]);
				if (chnOREng != 1 && chnOREng != 2) {
					throw new Exception("Argument format error");
				}
			} catch (Exception e) {
				logger.error("Argument format error,the third element is not 1 or 2");
				return null;
			}

			if (this.dictGroupService == null) {
				return null;
			}
			// Zero marks "no group found", so a group whose id is 0 is treated the same as a
			// missing one.
			long groupId = 0;
			// 调用缓存服务，获取字典组列表，并循环遍历对比字典组名称，获取匹配的字典组的ID
			List<DictGroupEntity> dictGroups = this.dictGroupService.getList();
			// Only the first group with a matching name is used.
			for (DictGroupEntity dictGroup : dictGroups) {
				if (groupName.equals(dictGroup.getGroupName())) {
					groupId = dictGroup.getId();
					break;
				}
			}
			if (groupId == 0) {
				return null;
			}
			// 根据字典组ID以及字典的code比对字典，若有匹配，返回对应的字典值
			String chnName = null;
			String engName = null;
			List<DictEntity> dicts = this.dictService.getList();
			// The entry must match both the group id and the code; the first such entry wins.
			for (DictEntity dic : dicts) {
				if (groupId == dic.getGroupId() && code.equals(dic.getCode())) {
					chnName = dic.getChineseName();
					engName = dic.getEnglishName();
					break;
				}
			}
			if (chnName == null && engName == null) {
				return null;
			}
			if (chnOREng == 1) {
				retVal = chnName;
			}
			if (chnOREng == 2) {
				retVal = engName;
			}

		} catch (Exception e) {
			// Any exception raised during the lookup is logged at debug level only, and null is
			// returned because retVal is not yet set.
			logger.debug("Cannot evaluate function, the arguments are " + Arrays.asList(args), e);
		}

		return retVal;

	}

	/**
	 * If several elements of one service type are present, the last one wins.
	 */
	@Override
	public void setContext(Object... context) {
		// The group and dict services are taken from wherever they stand in the context.
		for (Object service : context) {
			if (service instanceof DictGroupService) this.dictGroupService = (DictGroupService) service;
			if (service instanceof DictService) this.dictService = (DictService) service;
		}
	}
}
