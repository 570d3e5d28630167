package com.garletra.uaf.ver0100.types;

import java.util.List;

public class Policy {
    public List<List<MatchCriteria>> accepted;
    public List<MatchCriteria> disallowed;
}
