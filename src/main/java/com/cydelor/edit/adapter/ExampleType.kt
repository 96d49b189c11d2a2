package com.cydelor.edit.adapter

/** Which examples a hug video shows: one person, two people, or one single photo. */
enum class ExampleType { SOLO, DUO, SINGLE }
