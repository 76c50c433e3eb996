package com.drametia.support.zip;

public interface ICompressCommentService {

}
