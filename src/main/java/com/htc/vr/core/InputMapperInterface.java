package com.htc.vr.core;

/**
 * Common type of the input mappers that VR keeps: NopInputMapper and InputMapper.
 */
public interface InputMapperInterface {
}
