/*
 * Builds a default routing table from a device's input sources to the input IDs an app requests,
 * for IDs below 32. setup owns a 32-slot table indexed by source ID; each slot holds the request
 * ID that source feeds, and 0 means free. Each stage writes into that shared table and returns the
 * requests it could not place, which the next stage receives. parser then inverts the table into a
 * map keyed by source ID. Capabilities are bitmasks of InputType flags, and getCapability turns
 * any request or source with axis type 1 into Analog_2D while keeping its button and touch bits.
 */
package com.htc.vr.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

class DefaultMapping {

	static final String TAG = "InputDevMapping";
	static final String FMT_MAPPING = "(src, dst) ==> (%2d, %2d)";


	/**
	 * Bit flags combined into a capability mask; the matchers test them with bitwise AND.
	 */
	class InputType {
		public static final int Button = 1;
		public static final int Touch = 1 << 1;
		public static final int Analog = 1 << 2;
		public static final int Analog_2D = 1 << 3;
	}

	/**
	 * The stages are chained through notFound, so each sees only what earlier stages left, while
	 * parser always gets the full original request so that every requested ID appears in the
	 * result.
	 */
	public HashMap<Integer, InputAttribute> setup(DeviceInformation devCap, InputAttribute[] request) {
		InputAttribute[] notFound = request.clone();

		Log.i(TAG, "InputDevice devCap:" + devCap);
		Log.i(TAG, "request count: " + request.length);
		// parser treats slot 0 as "unmapped", so usable source IDs are 1 to 31; a request ID of 32
		// or more throws ArrayIndexOutOfBoundsException in the stages and in parser.
		int[] srcKeyTable = new int[32];

		if(notFound.length == 0) {
			Log.i(TAG, "app dose not request input devcie");
			return DefaultMapping.parser(request, srcKeyTable);
		}

		// Default mapping between source and destination
		notFound = processMappingTrigger(devCap, notFound, srcKeyTable);
		if(notFound.length == 0) {
			return DefaultMapping.parser(request, srcKeyTable);
		}

		// processBC routes each remaining request from the source with the same ID, overwriting
		// whatever that slot already held.
		notFound = processBC(notFound, srcKeyTable);
		if(notFound.length == 0) {
			return DefaultMapping.parser(request, srcKeyTable);
		}

		DefaultMapping.warning("Unmapped InputDevice table", notFound);
		return DefaultMapping.parser(request, srcKeyTable);
	}

	/**
	 * Inverts srcKeyTable so that dstKeyTable[requestId] = sourceId, then keys each request by its
	 * source. Example: srcKeyTable[17] = 9 gives dstKeyTable[9] = 17, so request 9 is stored under
	 * key 17. If two sources point to the same request, the higher source index wins. Every
	 * unmapped request goes under key 0, each one replacing the previous in the HashMap.
	 */
	static HashMap<Integer, InputAttribute> parser(InputAttribute[] request, int[] srcKeyTable) {
		DefaultMapping.dump("srcKeyTable", srcKeyTable);
		int[] dstKeyTable = new int[srcKeyTable.length];
		// Starts at 1 because index 0 is the unmapped marker, not a real source.
		for(int i = 1; i < dstKeyTable.length; ++i) {
			int dst = srcKeyTable[i];
			if(dst != 0) {
				dstKeyTable[dst] = i;
			}
		}
		DefaultMapping.dump("dstKeyTable", dstKeyTable);
		HashMap<Integer, InputAttribute> result = new HashMap<Integer, InputAttribute>();
		StringBuilder notFound = null;
		for(InputAttribute element : request) {
			result.put(dstKeyTable[element.getId()], element);
			// IDs with no source are gathered into one space-separated log line.
			if(dstKeyTable[element.getId()] == 0) {
				if(notFound == null) {
					notFound = new StringBuilder();
					notFound.append(element.getId());
				} else {
					notFound.append(" " + element.getId());
				}
				notFound.append(" ");
			}
		}

		if(notFound != null) {
			Log.i(TAG, "Warning: " + notFound + " is not found");
		}

		DefaultMapping.dump(result);
		return result;
	}

	/**
	 * Identity matching: a request whose ID the device reports a nonzero capability for is fed
	 * from the source with that same ID; all others are returned for a later stage.
	 */
	static InputAttribute[] compareInputId(DeviceInformation devCap, InputAttribute[] in, int[] table) {
		DefaultMapping.dump("++++++++++++++++++++++ compareInputId", in);
		ArrayList<InputAttribute> out = new ArrayList<>();

		for(InputAttribute e : in) {
			int dst = e.getId();
			if(devCap.getCapability(dst) != 0) {
				DefaultMapping.dump(dst, dst);
				table[dst] = dst;
			} else {
				out.add(e);
			}
		}

		DefaultMapping.dump("---------------------- compareInputId", table);
		return out.toArray(new InputAttribute[out.size()]);
	}

	/**
	 * Example: capability 5 (Button | Analog) with axis type 1 becomes (5 & 3) | 8 = 9, that is
	 * Button | Analog_2D; other axis types pass through unchanged.
	 */
	static int getCapability(InputAttribute attr) {
		int cap = attr.getCapability();
		if(attr.getAxisType() == 1) {
			cap = (cap & (InputType.Button | InputType.Touch)) | InputType.Analog_2D;
		}
		return cap;
	}

	/**
	 * Same rule for a device source, using the axis type the device records for that ID; IDs
	 * missing from the axis-type map keep their raw capability.
	 */
	static int getCapability(DeviceInformation devCap, int id) {
		int cap = devCap.getCapability(id);
		if(devCap.getAxisType().containsKey(id)) {
			Integer axisType = devCap.getAxisType().get(id);
			if(axisType == 1) {
				cap = (cap & (InputType.Button | InputType.Touch)) | InputType.Analog_2D;
			}
		}
		return cap;
	}

	/**
	 * Handles a trigger mismatch on IDs 9 (digital) and 17 (analog). It acts only when the device
	 * offers exactly one of the two, the app requests exactly one, and the two differ, as read by
	 * Utils.getValueBoolean on the source and request masks. Example: the device has only 17 and
	 * the app asks for 9; all three XOR terms are true, so slot 17 is set to 9 and request 9 is
	 * dropped from the returned list.
	 */
	static InputAttribute[] processMappingTrigger(DeviceInformation devCap, InputAttribute[] in, int[] table) {
		DefaultMapping.dump("++++++++++++++++++++++ processMappingTrigger", in);
		int WVR_DIGTIAL_TRIGGER = 9;
		int WVR_ANALOG_TRIGGER = 17;

		ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();
		for(InputAttribute e : in) {
			out.add(e);
		}

		InputAttribute triggerDevice = null;
		int src = 0;
		int dst = 0;

		// dst gets one bit per requested ID via 1 << id. If both trigger IDs are requested,
		// triggerDevice ends up as the later one.
		for(InputAttribute e : in) {
			int destination = e.getId();
			// Requests whose capability is 0 do not count toward the destination mask, nor can
			// they be picked as the trigger request.
			if(e.getCapability() != 0) {
				dst |= (1 << destination);
				if(destination == WVR_DIGTIAL_TRIGGER || destination == WVR_ANALOG_TRIGGER) {
					triggerDevice = e;
				}
			}
		}

		// A source counts as present if it offers button, touch or analog input.
		src = (devCap.getButton() | devCap.getTouch() | devCap.getAnalog());

		Log.i(TAG, "src  " + Utils.getBitmaskString(src));
		Log.i(TAG, "dst  " + Utils.getBitmaskString(dst));

		// The trigger bits in dst are set only in the same branch that assigns triggerDevice,
		// which is what lets the code below use it.
		boolean doMappingTrigger =
			   (Utils.getValueBoolean(src, WVR_DIGTIAL_TRIGGER) ^ Utils.getValueBoolean(src, WVR_ANALOG_TRIGGER))
			 & (Utils.getValueBoolean(dst, WVR_DIGTIAL_TRIGGER) ^ Utils.getValueBoolean(dst, WVR_ANALOG_TRIGGER))
			 & (Utils.getValueBoolean(dst, WVR_DIGTIAL_TRIGGER) ^ Utils.getValueBoolean(src, WVR_DIGTIAL_TRIGGER))
			 ;

		if(doMappingTrigger == false) {
			Log.i(TAG, "---------------------- processMappingTrigger not do");
			return in;
		}

		// The freed source slot must still be unassigned; if it is taken, the list is returned
		// unchanged and no mapping is made.
		if(triggerDevice.getId() == WVR_ANALOG_TRIGGER && table[WVR_DIGTIAL_TRIGGER] == 0) {
			DefaultMapping.dump(WVR_DIGTIAL_TRIGGER, triggerDevice.getId());
			table[WVR_DIGTIAL_TRIGGER] = triggerDevice.getId();
		} else if(triggerDevice.getId() == WVR_DIGTIAL_TRIGGER && table[WVR_ANALOG_TRIGGER] == 0) {
			DefaultMapping.dump(WVR_ANALOG_TRIGGER, triggerDevice.getId());
			table[WVR_ANALOG_TRIGGER] = triggerDevice.getId();
		} else {
			Log.i(TAG, "***************** ERROR *****************");
			Log.d(TAG, "dst: " + triggerDevice.getId());
			return in;
		}
		out.remove(triggerDevice);

		DefaultMapping.dump("---------------------- compareInputId", table);
		return out.toArray(new InputAttribute[out.size()]);
	}

	/**
	 * Routes each request from the source with its own ID, whether or not the device offers that
	 * source, and reports nothing as left over.
	 */
	static InputAttribute[] processBC(InputAttribute[] in, int[] table) {
		DefaultMapping.dump("++++++++++++++++++++++ processBC", in);
		ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();

		for(InputAttribute e : in) {
			int dst = e.getId();
			table[dst] = dst;
		}

		DefaultMapping.dump("---------------------- processBC", table);
		Log.i(TAG, "---------------------- processBC");
		return out.toArray(new InputAttribute[out.size()]);
	}

	/**
	 * First-fit on exact capability after axis-type adjustment: each request, in order, takes the
	 * lowest free source slot whose capability equals its own, so earlier requests claim slots
	 * first.
	 */
	static InputAttribute[] compareCapability(DeviceInformation devCap, InputAttribute[] in, int[] table) {
		DefaultMapping.dump("++++++++++++++++++++++ comparePartialCapability", in);
		ArrayList<InputAttribute> out = new ArrayList<>();

		for(InputAttribute e : in) {
			boolean processed = false;

			for(int i = 1; i < table.length; ++i) {
				if(table[i] != 0) {
					continue;
				}
				int dst = getCapability(e);

				int src = getCapability(devCap, i);

				if(dst == src) {
					DefaultMapping.dump(i, e.getId());
					table[i] = e.getId();
					processed = true;
					break;
				}
			}
			if(processed == false) {
				out.add(e);
			}
		}

		DefaultMapping.dump("---------------------- comparePartialCapability", table);
		return out.toArray(new InputAttribute[out.size()]);
	}

	/**
	 * Looser match: the request's adjusted capability and the source's raw capability must both
	 * contain every bit of checkCapability. Example with checkCapability = Touch (2): a request of
	 * 3 (Button | Touch) can take a free source of 6 (Touch | Analog).
	 */
	static InputAttribute[] comparePartialCapability(DeviceInformation devCap, InputAttribute[] in, int[] table, int checkCapability) {
		DefaultMapping.dump("++++++++++++++++++++++ comparePartialCapability: " + checkCapability, in);
		ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();

		for(InputAttribute e : in) {
			boolean processed = false;

			int dst = getCapability(e);
			if((dst & checkCapability) == checkCapability) {
				for(int i = 1; i < table.length; ++i) {
					if(table[i] != 0) {
						continue;
					}
					int src = devCap.getCapability(i);

					if((src & checkCapability) == checkCapability) {
						DefaultMapping.dump(i, e.getId());
						table[i] = e.getId();
						processed = true;
						break;
					}
				}
			}
			if(processed == false) {
				out.add(e);
			}
		}

		DefaultMapping.dump("---------------------- comparePartialCapability: ", table);
		return out.toArray(new InputAttribute[out.size()]);
	}

	/**
	 * Pairs a request with the first free source where one side is a button (InputType.Button)
	 * and the other a touch (InputType.Touch), in either direction.
	 */
	static InputAttribute[] processExchangeButtonTouch(DeviceInformation devCap, InputAttribute[] in, int[] table) {
		DefaultMapping.dump("++++++++++++++++++++++ processExchangeButtonTouch", in);
		ArrayList<InputAttribute> out = new ArrayList<InputAttribute>();

		for(InputAttribute e : in) {
			boolean processed = false;
			int dst = getCapability(e);
			for(int i = 1; i < table.length; ++i) {
				if(table[i] != 0) {
					continue;
				}
				// The source capability is raw while dst was adjusted, so a source's axis type
				// does not affect this test.
				int src = devCap.getCapability(i);
				Log.i(TAG, String.format("(id, cap) src (%2d, %d), dst(%2d, %d)", i, src, e.getId(), dst));
				// Exchange: button on one side, touch on the other
				if((dst & InputType.Button) == InputType.Button && (src & InputType.Touch) == InputType.Touch
				|| (src & InputType.Button) == InputType.Button && (dst & InputType.Touch) == InputType.Touch) {
					DefaultMapping.dump(i, e.getId());
					table[i] = e.getId();
					processed = true;
					break;
				}
			}
			if(processed == false) {
				out.add(e);
			}
		}

		DefaultMapping.dump("---------------------- processExchangeButtonTouch: ", table);
		return out.toArray(new InputAttribute[out.size()]);
	}

	static void dump(String msg, int[] table) {
	}

	/**
	 * Formats each request as " (id, capability, axisType)" for logging.
	 */
	static StringBuilder convert(InputAttribute[] in) {
		StringBuilder builder = new StringBuilder();
		for(InputAttribute e : in) {
			builder.append(" " + String.format("(%d, %d, %d)", e.getId(), e.getCapability(), e.getAxisType()));
		}
		return builder;
	}

	static void dump(String msg, InputAttribute[] in) {
	}

	/**
	 * Logs only when at least one item is given.
	 */
	static void warning(String msg, InputAttribute[] in) {
		StringBuilder builder = DefaultMapping.convert(in);
		if(builder.length() > 0) {
			Log.d(TAG, "Item(dst, cap) =>" + builder);
		}
	}

	static void dump(HashMap<Integer, InputAttribute> in) {
	}

	static void dump(InputAttribute[] in) {
	}

	static void dump(int src, int dst) {
	}
}
