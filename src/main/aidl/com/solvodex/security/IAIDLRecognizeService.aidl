package com.solvodex.security;

import android.os.Bundle;

interface IAIDLRecognizeService {
    void setBundle(in Bundle bundle);
    void startRecoginze();
}
